package com.heytap.nearx.tap

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * A product's trace settings, read through its cloud config once init gives it. One for each
 * product.
 */
class AppTraceProvider private constructor(val productId: String, private val logger: Logger) {
    @Volatile
    private var cloudConfig: CloudConfig? = null

    fun init(cloudConfig: CloudConfig) {
        this.cloudConfig = cloudConfig
        logger.d("AppTrace", "trace settings of $productId follow its cloud config")
    }

    companion object {
        private val managers = ConcurrentHashMap<String, AppTraceProvider>()

        fun getFetchManager(productId: String, logger: Logger): AppTraceProvider =
            managers.getOrPut(productId) { AppTraceProvider(productId, logger) }
    }
}
