package com.heytap.okhttp.extension

import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * Tells the centre's log which version of each config is now in use.
 */
class ConfigListenerImpl(private val center: HeyCenter) : (String, Int) -> Unit {
    override fun invoke(configId: String, version: Int) {
        center.logger.i("CloudConfig", "config $configId is at version $version")
    }
}
