/*
 * Keeps per-host retry counts in a concurrent map; a host that was never given a count gets 0, and
 * cloudConfig is set only through init.
 */
package com.heytap.retry

import com.heytap.nearx.cloudconfig.CloudConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * 重试处理：持有各域名的重试次数
 */
class RetryHandler(val productId: String) : RetryComponent {
    private val retryTimes = ConcurrentHashMap<String, Int>()

    /** The cloud config that the product's retry settings come from. */
    @Volatile
    var cloudConfig: CloudConfig? = null
        private set

    fun init(cloudConfig: CloudConfig) {
        this.cloudConfig = cloudConfig
    }

    fun updateRetryTimes(times: Map<String, Int>) {
        // Merges rather than replaces: {a=2} then {b=1} leaves a=2 and b=1, and a repeated host
        // takes the newer count.
        retryTimes.putAll(times)
    }

    override fun retryTimes(host: String): Int = retryTimes[host] ?: 0
}
