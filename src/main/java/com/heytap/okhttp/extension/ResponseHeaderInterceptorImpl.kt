package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.function.Consumer

/**
 * When a response says that the product's configs have a newer max version than this device
 * holds, checks them for updates.
 */
class ResponseHeaderInterceptorImpl(
    private val cloudConfig: CloudConfig,
    private val center: HeyCenter,
    private val productId: String
) : Consumer<Map<String, String>> {
    companion object {
        /** "<product id>:<max version>" */
        const val HEADER = "TAP-CONFIG-VERSION"
    }

    override fun accept(headers: Map<String, String>) {
        val (product, version) = headers[HEADER]?.split(":", limit = 2)?.takeIf { it.size == 2 } ?: return
        if (product == productId && (version.toIntOrNull() ?: 0) > cloudConfig.productVersion()) {
            center.logger.i("CloudConfig", "configs of $productId changed to version $version")
            cloudConfig.checkUpdate()
        }
    }
}
