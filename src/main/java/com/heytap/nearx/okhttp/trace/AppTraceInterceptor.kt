package com.heytap.nearx.okhttp.trace

import com.heytap.common.Logger
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response
import com.heytap.trace.AppTrace
import java.io.IOException

/**
 * Records each call, with its status and time, in the AppTrace; a failed call is recorded with
 * code -1 and rethrown.
 */
class AppTraceInterceptor(private val logger: Logger, private val appTrace: AppTrace) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.currentTimeMillis()
        try {
            val response = chain.proceed(request)
            appTrace.record(request.url().toString(), response.code(), System.currentTimeMillis() - start)
            return response
        } catch (e: IOException) {
            appTrace.record(request.url().toString(), -1, System.currentTimeMillis() - start, e.toString())
            logger.w("AppTrace", "call to ${request.url()} failed", e)
            throw e
        }
    }
}
