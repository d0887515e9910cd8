/*
 * Groups stateless helpers that a call pipeline can consult around each attempt. Redirect and
 * connection-retry flags come from the per-request RequestExtras tag, with the client's settings
 * as fallback. Other helpers check a retry budget for connect and unknown-host failures, rebuild a
 * request after a 389 or 399 response, and evict pooled connections after server errors or
 * failures. The 399 path has two steps: buildRetryRequest copies one chosen IP into the
 * TAP-RETRY-IP header, and buildRetryRouteSelection reads that header when the request's extras
 * carry retryCode 399. Retry counts live in RetryState and in counters on the extras, tied to the
 * request.
 */
package com.heytap.okhttp.extension

import com.heytap.common.bean.RequestExtras
import com.heytap.common.bean.TriState
import com.heytap.common.component.ConnectionHealth
import com.heytap.common.util.RandomUtil
import com.heytap.common.util.ipV6ConvertArray
import com.heytap.common.util.isIpV4Address
import com.heytap.common.util.isIpV6Address
import com.heytap.common.util.isValidIp
import com.heytap.common.util.toNonNullInt
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.ConnectionAllocation
import com.heytap.nearx.tap.RetryState
import com.heytap.nearx.tap.RouteException
import com.heytap.nearx.tap.RouteSelector
import com.heytap.nearx.tap.requestExtras
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.retry.RetryComponent
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

/**
 * Handles redirect decisions, retry decisions, response-based retry request
 * building, and connection-pool eviction on error.
 */
internal class RetryPolicy {

    companion object {

        /**
         * Determines whether redirects are allowed based on request tag and client
         * settings.
         */
        @JvmStatic
        fun shouldFollowRedirects(request: Request, client: OkHttpClient): Boolean {
            val extras: RequestExtras? = request.tag(RequestExtras::class.java)
            // A TriState of NONE on the tag means no per-request choice, so the client's setting
            // decides, while TRUE or FALSE on the tag overrides it either way; the next two flag
            // methods follow the same pattern.
            return if (extras != null && extras.followRedirects != TriState.NONE) {
                extras.followRedirects == TriState.TRUE
            } else {
                client.followRedirects()
            }
        }

        /**
         * Determines whether SSL-to-non-SSL redirects are allowed.
         */
        @JvmStatic
        fun shouldFollowRedirectsSecure(request: Request, client: OkHttpClient): Boolean {
            val extras: RequestExtras? = request.tag(RequestExtras::class.java)
            return if (extras != null && extras.followSslRedirects != TriState.NONE) {
                extras.followSslRedirects == TriState.TRUE
            } else {
                client.followSslRedirects()
            }
        }

        /**
         * Determines whether the given exception is worth retrying.
         */
        @JvmStatic
        fun shouldRetry(center: HeyCenter?, chain: Interceptor.Chain, exception: IOException): Boolean {
            // Only connect failures and unknown hosts are retried.
            if ((exception.message?.contains("connect") == true)
                || exception is UnknownHostException
            ) {
                // The message match is a case-sensitive substring check, so "failed to connect to"
                // qualifies but "Connection reset" does not; an exception with a null message
                // qualifies only as an UnknownHostException.
                val request = chain.request()
                val requestUrl = request.url
                // The max retry count is the larger of the counts given by the two components.
                val hostRetryCount: Int? =
                    center?.getComponent(ConnectionHealth::class.java)?.maxRetryTimes(requestUrl.host())
                val pluginRetryCount: Int? =
                    center?.getComponent(RetryComponent::class.java)?.retryTimes(requestUrl.host())
                // For example, health 2 and plugin 3 give 3, and health 2 alone gives 2. With
                // neither component present the limit is 0, so nothing is retried.
                val maxRetryCount: Int = if (hostRetryCount != null && pluginRetryCount != null) {
                    maxOf(hostRetryCount, pluginRetryCount)
                } else {
                    hostRetryCount ?: pluginRetryCount ?: 0
                }
                // With a maximum of 2, counts 0 and 1 allow a retry and are stored as 1 and 2; the
                // next call sees 2 and returns false.
                val number = RetryState.getRetryCount(request)
                if (number >= maxRetryCount) {
                    // Reached max retry count.
                    return false
                }

                // Increase the retry count.
                RetryState.setRetryCount(request, number + 1)

                center?.logger?.debug(
                    "RetryStub Custom",
                    "enterRetry start ,number ${number + 1} of retry times , " +
                            "url is ${request.url}"
                )
                // onRetry runs only after the new count is stored and on every true return; false
                // returns leave RetryState untouched.
                RetryState.onRetry(request)
                return true
            }
            return false
        }

        /**
         * Determines whether connection failures should be retried.
         */
        @JvmStatic
        fun shouldRetryOnConnectionFailure(request: Request, client: OkHttpClient): Boolean {
            val extras = request.requestExtras()
            val state = extras?.retryOnConnectionFailure
            return if (state != null && state != TriState.NONE) {
                state == TriState.TRUE
            } else {
                client.retryOnConnectionFailure()
            }
        }

        /**
         * Build a retry request based on the error code in [userResponse] (389/399), or
         * null if no retry should be attempted.
         */
        @JvmStatic
        fun buildRetryRequest(
            center: HeyCenter?,
            allocation: ConnectionAllocation?,
            route: Route?,
            userResponse: Response
        ): Request? {
            val log = center?.logger
            val request = userResponse.request()

            val connMonitor: ConnectionHealth? = center?.getComponent(ConnectionHealth::class.java)
            // Only 389 and 399 produce a request, and every other code returns null, meaning no
            // retry. Both retry paths call clearConnection on the allocation before returning.
            return when (userResponse.code()) {
                389 -> {
                    // The health component is told about every 389, even when the retry is then
                    // refused.
                    connMonitor?.onRetryResponse(request.url().host())
                    val extras = request.tag(RequestExtras::class.java)
                    val counter = extras?.reconnectCounter
                    // The reconnect counter allows one 389 retry, and a count above 0 refuses. If
                    // the extras or the counter is missing, the request is retried every time,
                    // because counter?.count = 1 is then skipped.
                    if (counter != null && counter.count.toNonNullInt() > 0) {
                        log?.warn("RetryStub", "389 retry just only once")
                        null
                    } else {
                        counter?.count = 1
                        allocation?.clearConnection()
                        log?.debug("RetryStub", "${userResponse.code()} code clear the connection")
                        // The same request object is returned, so its tags and counters carry into
                        // the retry.
                        request
                    }
                }

                399 -> {
                    // One valid IP is picked from the response header. If none qualifies, Last-Ip
                    // and TAP-RETRY-IP are left out, but MAX-RETRY is still set and the retry
                    // still happens.
                    val retryIp = handleRetryResponse(userResponse.header("TAP-RETRY-IP"))
                    val builder = request.newBuilder()
                    if (!retryIp.isNullOrEmpty()) {
                        // Last-Ip is the address of the route just used; it is skipped when the
                        // route or its resolved address is null.
                        val lastIp = route?.socketAddress()?.address?.hostAddress
                        if (lastIp != null) {
                            builder.header("Last-Ip", lastIp)
                        }
                        builder.header("TAP-RETRY-IP", retryIp)
                    }
                    builder.header("MAX-RETRY", "TRUE")
                    allocation?.clearConnection()
                    log?.debug("RetryStub", "${userResponse.code()} code clear the connection")
                    builder.build()
                }

                else -> null
            }
        }

        /**
         * Picks a random valid IP from a comma-separated list of IPs, or null if there is none.
         */
        private fun handleRetryResponse(retryIps: String?): String? {
            var retryIp: String? = null
            if (!retryIps.isNullOrEmpty()) {
                // An entry is kept only if it passes isValidIp and is not blank; kept entries are
                // returned as split, without trimming.
                val legalIp = retryIps.split(",").filter { oneIp ->
                    oneIp.isValidIp() && oneIp.trim().isNotEmpty()
                }
                if (legalIp.isNotEmpty()) {
                    // Picks one kept entry using the index RandomUtil.nextInt returns for the list
                    // size.
                    retryIp = legalIp[RandomUtil.nextInt(legalIp.size)]
                }
            }
            return retryIp
        }

        /**
         * Build a [RouteSelector.Selection] for the 399 retry-by-IP scenario, pointing the
         * routes at the first IP of the "TAP-RETRY-IP" request header.
         */
        @Throws(UnknownHostException::class)
        fun buildRetryRouteSelection(
            request: Request,
            routeSelection: RouteSelector.Selection?,
            route: Route?,
        ): RouteSelector.Selection? {
            val status = request.tag(RequestExtras::class.java)?.retryCode
            // Only requests whose RequestExtras carry retryCode 399 get rewritten routes; any
            // other code, or no tag, returns null.
            if (status == 399) {
                val key = "TAP-RETRY-IP"
                val ipAddress: String? = request.header(key)
                val ipRetryCounter = request.tag(RequestExtras::class.java)?.ipRetryCounter
                // One IP retry per request: a second call with the counter already at 1 throws
                // InterruptedIOException instead of returning null. Without a counter in the
                // extras, the limit is not enforced.
                if (ipRetryCounter != null && ipRetryCounter.count > 0) {
                    throw InterruptedIOException("399 cant't retry more than once")
                }
                ipRetryCounter?.count = 1
                val newIp: String? = ipAddress?.let { Regex(",").split(it).firstOrNull() }
                val newRoutes: List<Route>? = if (newIp != null && newIp.isValidIp()) {
                    // Every route of the current selection is rewritten to the new IP. With no
                    // selection the single current route is used, and with neither the result is
                    // null.
                    if (routeSelection?.all != null) {
                        routeSelection.all.map { routeIt -> getRouteWithIP(routeIt, newIp) }
                    } else if (route != null) {
                        listOf(getRouteWithIP(route, newIp))
                    } else {
                        null
                    }
                } else {
                    null
                }
                if (!newRoutes.isNullOrEmpty()) {
                    return RouteSelector.Selection(newRoutes)
                }
            }
            return null
        }

        /**
         * Create a new [Route] with a socket address resolved from the given IP string.
         */
        @Throws(UnknownHostException::class)
        private fun getRouteWithIP(route: Route, newIp: String): Route {
            val addressModel: Address = route.address()
            val host = addressModel.url().host()
            val exProxy = route.proxy()
            val addressEx: InetSocketAddress = route.socketAddress()
            // Only direct routes are rewritten; a route through a proxy is returned unchanged.
            return if (exProxy.type() == Proxy.Type.DIRECT) {
                // IPv6 text is turned into bytes and bound to the URL's host name, while IPv4 goes
                // through getByName, which does no lookup for a literal address. An IP that is
                // neither gives a null address, which InetSocketAddress treats as the wildcard
                // address.
                val address: InetAddress? = if (newIp.isIpV6Address()) {
                    InetAddress.getByAddress(host, newIp.ipV6ConvertArray())
                } else if (newIp.isIpV4Address()) {
                    InetAddress.getByName(newIp)
                } else {
                    null
                }
                // The original port is kept, so only the address changes; port 443 stays 443.
                val socketAddress = InetSocketAddress(address, addressEx.port)
                Route(addressModel, exProxy, socketAddress)
            } else {
                route
            }
        }

        /**
         * Evict the connection from the pool when a response code of 500 or above is received.
         */
        @JvmStatic
        fun evictPoolOnServerError(response: Response?, okHttpClient: OkHttpClient, address: Address?) {
            // Any code of 500 or above calls evict for this address on the client's pool; a null
            // response or address does nothing.
            if (response != null && response.code >= 500 && address != null) {
                okHttpClient.connectionPool().evict(address)
            }
        }

        /**
         * Evict the connection from the pool when a route or IO error occurs.
         */
        @JvmStatic
        fun evictPoolOnFailure(exception: Exception, okHttpClient: OkHttpClient, allocation: ConnectionAllocation) {
            // Any other exception type, or an allocation without an address, leaves the pool
            // alone.
            if (exception is RouteException || exception is IOException) {
                val address = allocation.address
                if (address != null) {
                    okHttpClient.connectionPool().evict(address)
                }
            }
        }
    }
}
