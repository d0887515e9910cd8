/*
 * Applies the client's speed limit to both directions of a call. When enableSpeedLimit is on, the
 * request body is wrapped in LimitedRequestBody before proceeding, and the response body in
 * LimitedResponseBody afterwards. Both wrappers use the monitor and limiter of the shared
 * SpeedManager instance. When the limit is off, the chain proceeds untouched.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.LimitedRequestBody
import com.heytap.nearx.tap.LimitedResponseBody
import com.heytap.nearx.tap.SpeedManager
import java.io.IOException

class SpeedLimitInterceptor(private val client: OkHttpClient) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!client.enableSpeedLimit()) {
            return chain.proceed(chain.request())
        }
        var request = chain.request()
        val body = request.body()
        // Requests without a body are sent as they are; otherwise the method is kept and only the
        // body is swapped.
        if (body != null) {
            val newRequest = request.newBuilder()
                .method(
                    request.method(), LimitedRequestBody(
                        body, SpeedManager.getInstance()
                            .speedMonitor(), SpeedManager.getInstance().speedLimiter()
                    )
                )
                .build()
            if (newRequest != null) {
                request = newRequest
            }
        }
        var response = chain.proceed(request)
        val responseBody = response.body
        // Only the response body is replaced; newBuilder carries over the status and headers.
        if (responseBody != null) {
            val newResponse = response.newBuilder()
                .body(
                    LimitedResponseBody(
                        responseBody, SpeedManager.getInstance()
                            .speedMonitor(), SpeedManager.getInstance().speedLimiter()
                    )
                )
                .build()
            if (newResponse != null) {
                response = newResponse
            }
        }
        return response
    }
}
