/*
 * Wraps each pass through the interceptor chain and reports to the optional center's health
 * component whether the connection to the request's host worked. It then returns the response, or
 * rethrows the caught exception unchanged. All reporting goes through markConnectionResult, which
 * is the only code here that touches the health component. The failure message is either the
 * response code or the exception's text.
 */
package com.heytap.okhttp.extension

import com.heytap.common.bean.RequestExtras
import com.heytap.common.component.ConnectionHealth
import com.heytap.common.component.HealthStrategy
import com.heytap.common.util.toNonNullString
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.RouteException
import com.heytap.nearx.taphttp.core.HeyCenter
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * Reports the result of each connection (response code or connection error)
 * to the connection health component.
 */
class ConnectionFailureInterceptor(private val center: HeyCenter?) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only ConnectException, SocketTimeoutException and RouteException are caught; any other
        // exception thrown by proceed passes through without a health report.
        return try {
            val response = chain.proceed(request)

            // A response counts as a failure only for codes 399, 501, 502, 503 and 504; for
            // example a 500 or a 404 is reported as a success with the message "rsp code 500" or
            // "rsp code 404".
            val markFailureCode = response.code in arrayOf(399, 501, 502, 503, 504)
            markConnectionResult(request, "rsp code ${response.code}", !markFailureCode)
            response
        } catch (e: ConnectException) {
            markConnectionResult(request, e.toString().toNonNullString(), false)
            // Marking only records the failure, and rethrowing the same exception keeps it visible
            // to outer interceptors and the caller.
            throw e
        } catch (e: SocketTimeoutException) {
            center?.getLogger()?.debug("SpecialConnectionStub", "will mark failed when SocketTimeoutException")
            markConnectionResult(request, e.toString().toNonNullString(), false)
            throw e
        } catch (e: RouteException) {
            // Only a route failure caused by a connect or timeout error is marked.
            e.cause?.let { cause ->
                if (cause is ConnectException || cause is SocketTimeoutException) {
                    markConnectionResult(request, e.toString().toNonNullString(), false)
                }
            }
            throw e
        }
    }

    /**
     * Mark the health status of the connection and update the performance history.
     */
    private fun markConnectionResult(request: Request, message: String?, success: Boolean) {
        val strategy =  center?.getComponent(HealthStrategy::class.java)
        val extras: RequestExtras? = request.tag(RequestExtras::class.java)
        val health = center?.getComponent(ConnectionHealth::class.java)
        // Nothing is recorded unless the center exists, its HealthStrategy reports enabled and a
        // ConnectionHealth component is registered; a missing strategy counts as disabled. The IP
        // comes from the RequestExtras tag through toNonNullString, so a request without that tag
        // is still reported by host and port.
        if (strategy?.isEnabled() == true && health != null) {
            health.markConnection(
                request.url.host(),
                request.url.port(),
                extras?.ip.toNonNullString(),
                success,
                message,
            )
        }
    }
}
