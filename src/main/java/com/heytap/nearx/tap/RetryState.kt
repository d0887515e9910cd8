/*
 * Process-wide retry bookkeeping keyed by request, with weak keys so entries go once a request is
 * collected; every access is synchronized on the object.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Request
import java.util.WeakHashMap

/**
 * 每个请求的重试次数
 */
object RetryState {
    private val retryCounts = WeakHashMap<Request, Int>()
    private val lastRetryTimes = WeakHashMap<Request, Long>()

    @Synchronized
    fun getRetryCount(request: Request): Int = retryCounts[request] ?: 0

    @Synchronized
    fun setRetryCount(request: Request, count: Int) {
        retryCounts[request] = count
    }

    @Synchronized
    fun onRetry(request: Request) {
        lastRetryTimes[request] = System.currentTimeMillis()
    }

    @Synchronized
    fun lastRetryTime(request: Request): Long? = lastRetryTimes[request]
}
