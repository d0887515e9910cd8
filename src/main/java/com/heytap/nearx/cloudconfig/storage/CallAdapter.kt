package com.heytap.nearx.cloudconfig.storage

import java.lang.reflect.Type

/**
 * Serves a config query directly (rx false) or through an Observable (rx true).
 */
interface CallAdapter<T> {
    fun <R> adapt(rx: Boolean, entityType: Type, adapter: (List<T>?) -> R): R
}
