package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.CloudConfig
import java.util.function.Consumer

/**
 * Tells the server which max version of the product's configs this device holds.
 */
class RequestHeaderHandlerImpl(private val cloudConfig: CloudConfig) : Consumer<MutableMap<String, String>> {
    override fun accept(headers: MutableMap<String, String>) {
        headers[ResponseHeaderInterceptorImpl.HEADER] = "${cloudConfig.productId}:${cloudConfig.productVersion()}"
    }
}
