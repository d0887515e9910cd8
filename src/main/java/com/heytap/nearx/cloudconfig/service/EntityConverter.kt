package com.heytap.nearx.cloudconfig.service

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.reflect.Type

/**
 * Turns a stored row into the type a query asks for.
 */
interface EntityConverter<in F, out T> {
    fun convert(value: F): T

    abstract class ConverterFactory {
        abstract fun <T : Any> create(type: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig): EntityConverter<CoreEntity, T>
    }
}
