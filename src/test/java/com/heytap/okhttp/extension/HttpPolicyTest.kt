/*
 * Tests the HTTP extension policies: an interceptor that records per-IP success or failure in an
 * IPSwitcher, RetryPolicy decisions for redirects, retries, retry requests, retry route selection
 * and pool eviction, the speed-limit interceptor, and a logger provider that follows the current
 * center. Helpers build requests that carry RequestExtras, a chain that records what it forwards,
 * and routes to a given IP on port 443. Each test class instance shares one HeyCenter among the
 * switcher, the interceptor and the policies.
 */
package com.heytap.okhttp.extension

import com.heytap.common.Logger
import com.heytap.common.bean.RequestExtras
import com.heytap.common.bean.TriState
import com.heytap.ipswitcher.IPSwitcher
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.RequestBody
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.ResponseBody
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.ConnectionAllocation
import com.heytap.nearx.tap.RetryState
import com.heytap.nearx.tap.RouteException
import com.heytap.nearx.tap.RouteSelector
import com.heytap.nearx.tap.SpeedManager
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.retry.RetryHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class HttpPolicyTest {
    private val url = HttpUrl("api.example.com", 443)
    private val center = HeyCenter(RuntimeEnvironment.getApplication(), Logger())

    /**
     * Passing null extras leaves the request without a RequestExtras tag, which exercises the
     * client-default fallback; a body makes the request a POST.
     */
    private fun request(extras: RequestExtras? = RequestExtras(), body: RequestBody? = null) =
        Request(url, if (body == null) "GET" else "POST", emptyMap(), body,
            if (extras == null) emptyMap() else mapOf(RequestExtras::class.java to extras))

    /**
     * sent keeps the last request passed to proceed, so tests can check what the interceptor
     * forwarded.
     */
    private fun chain(request: Request, answer: (Request) -> Response) = object : Interceptor.Chain {
        var sent: Request? = null
        override fun request() = request
        override fun proceed(request: Request): Response {
            sent = request
            return answer(request)
        }
    }

    private fun route(ip: String) = Route(Address(url), Proxy.NO_PROXY, InetSocketAddress(ip, 443))

    @Test
    fun connectionFailureKeepsTheLatestMarkForEachHostAndIp() {
        val switcher = IPSwitcher().apply { attach(center) }
        val interceptor = ConnectionFailureInterceptor(center)
        fun at(ip: String) = request(RequestExtras().apply { this.ip = ip })
        listOf("10.0.0.1" to 503, "10.0.0.1" to 500, "10.0.0.2" to 503).forEach { (ip, code) -> interceptor.intercept(chain(at(ip)) { Response(it, code) }) }
        val errors = listOf(ConnectException("refused"), RouteException(SocketTimeoutException("slow")), RouteException(IOException("reset")))
        errors.forEachIndexed { i, e -> assertSame(e, runCatching { interceptor.intercept(chain(at("10.0.1.$i")) { throw e }) }.exceptionOrNull()) }
        switcher.enabled = false
        interceptor.intercept(chain(at("10.0.2.1")) { Response(it, 503) })
        val marks = switcher.marks().sortedBy { it.ip }.map { Triple(it.ip, it.port, it.success) }
        assertEquals(listOf(Triple("10.0.0.1", 443, true), Triple("10.0.0.2", 443, false), Triple("10.0.1.0", 443, false), Triple("10.0.1.1", 443, false)), marks)
    }

    @Test
    fun redirectAndRetryRules() {
        // The client disallows redirects and allows retries. A TriState in the extras overrides
        // the client either way, and default or missing extras fall back to the client.
        val client = OkHttpClient.Builder().followRedirects(false).retryOnConnectionFailure(true).build()
        val follow = RequestExtras().apply { followRedirects = TriState.TRUE; followSslRedirects = TriState.FALSE }
        assertTrue(RetryPolicy.shouldFollowRedirects(request(follow), client))
        assertFalse(RetryPolicy.shouldFollowRedirectsSecure(request(follow), client))
        assertFalse(RetryPolicy.shouldFollowRedirects(request(), client))
        assertFalse(RetryPolicy.shouldFollowRedirects(request(null), client))
        assertTrue(RetryPolicy.shouldFollowRedirectsSecure(request(), client))
        assertTrue(RetryPolicy.shouldRetryOnConnectionFailure(request(), client))
        assertTrue(RetryPolicy.shouldRetryOnConnectionFailure(request(null), client))
        val noRetry = RequestExtras().apply { retryOnConnectionFailure = TriState.FALSE }
        assertFalse(RetryPolicy.shouldRetryOnConnectionFailure(request(noRetry), client))

        IPSwitcher().attach(center)
        // Two retries are allowed for the host, so the first two shouldRetry calls pass, each
        // stamping a retry time on the request, and the third is refused. A reset IOException on a
        // fresh request is not retried.
        center.regComponent(RetryHandler::class.java, RetryHandler("p").apply { updateRetryTimes(mapOf(url.host() to 2)) })
        val retried = request()
        val retryChain = chain(retried) { Response(it, 200) }
        val error = ConnectException("failed to connect")
        assertTrue(RetryPolicy.shouldRetry(center, retryChain, error))
        assertNotNull(RetryState.lastRetryTime(retried))
        assertTrue(RetryPolicy.shouldRetry(center, retryChain, error))
        assertFalse(RetryPolicy.shouldRetry(center, retryChain, error))
        assertFalse(RetryPolicy.shouldRetry(center, chain(request()) { Response(it, 200) }, IOException("reset")))
    }

    @Test
    fun retryRequestsAndRouteSelection() {
        IPSwitcher().apply { attach(center) }
        val allocation = ConnectionAllocation(Address(url)).apply { acquire(route("10.0.0.1")) }
        val extras = RequestExtras()
        val first = Response(request(extras), 389)
        // The first 389 returns the same request and releases the allocation's connection. A
        // second 389 for the same extras object returns null, so the extras carry the retry.
        assertSame(first.request(), RetryPolicy.buildRetryRequest(center, allocation, null, first))
        assertNull(allocation.connection)
        assertNull(RetryPolicy.buildRetryRequest(center, allocation, null, Response(request(extras), 389)))

        val headers = mapOf("TAP-RETRY-IP" to "bad, 300.1.1.1,10.0.0.9")
        val retry = RetryPolicy.buildRetryRequest(center, allocation, route("10.0.0.1"), Response(request(), 399, headers))!!
        assertEquals("10.0.0.1", retry.header("Last-Ip"))
        assertEquals("10.0.0.9", retry.header("TAP-RETRY-IP"))
        assertEquals("TRUE", retry.header("MAX-RETRY"))
        val none = RetryPolicy.buildRetryRequest(center, allocation, null, Response(request(), 399))!!
        assertNull(none.header("TAP-RETRY-IP"))
        assertEquals("TRUE", none.header("MAX-RETRY"))
        // A 404 produces no retry request.
        assertNull(RetryPolicy.buildRetryRequest(center, allocation, null, Response(request(), 404)))

        val ipExtras = RequestExtras().apply { retryCode = 399 }
        val ipRequest = Request(url, "GET", mapOf("TAP-RETRY-IP" to "::1,10.0.0.3"), null, mapOf(RequestExtras::class.java to ipExtras))
        val selection = RouteSelector.Selection(listOf(route("10.0.0.1"), route("10.0.0.2")))
        // With retryCode 399 and a retry-IP header, each of the two original routes is replaced by
        // the IPv6 loopback on the original port 443. A second selection for the same request
        // throws InterruptedIOException.
        val picked = RetryPolicy.buildRetryRouteSelection(ipRequest, selection, null)!!
        assertEquals(listOf("0:0:0:0:0:0:0:1", "0:0:0:0:0:0:0:1"), picked.all.map { it.socketAddress().address.hostAddress })
        assertEquals(443, picked.all[0].socketAddress().port)
        try {
            RetryPolicy.buildRetryRouteSelection(ipRequest, selection, null)
            fail()
        } catch (e: InterruptedIOException) {
        }
    }

    @Test
    fun poolEviction() {
        val client = OkHttpClient.Builder().build()
        val address = Address(url)
        client.connectionPool().put(address)
        // A 404 keeps the pooled connection and a 502 evicts it. Likewise an IllegalStateException
        // keeps it and an IOException evicts it.
        RetryPolicy.evictPoolOnServerError(Response(request(), 404), client, address)
        assertEquals(1, client.connectionPool().connectionCount(address))
        RetryPolicy.evictPoolOnServerError(Response(request(), 502), client, address)
        assertEquals(0, client.connectionPool().connectionCount(address))
        client.connectionPool().put(address)
        RetryPolicy.evictPoolOnFailure(IllegalStateException(), client, ConnectionAllocation(address))
        assertEquals(1, client.connectionPool().connectionCount(address))
        RetryPolicy.evictPoolOnFailure(IOException(), client, ConnectionAllocation(address))
        assertEquals(0, client.connectionPool().connectionCount(address))
    }

    @Test
    fun speedLimit() {
        val data = ByteArray(5000) { it.toByte() }
        val body = object : RequestBody() {
            override fun writeTo(sink: OutputStream) = sink.write(data)
        }
        val responseBody = object : ResponseBody() {
            override fun byteStream() = ByteArrayInputStream(data)
        }
        val off = chain(request(body = body)) { Response(it, 200, emptyMap(), responseBody) }
        // With the limit disabled, the interceptor forwards the same request body and returns the
        // same response body objects.
        val plain = SpeedLimitInterceptor(OkHttpClient.Builder().build()).intercept(off)
        assertSame(body, off.sent!!.body())
        assertSame(responseBody, plain.body)

        val manager = SpeedManager.getInstance()
        // At 20000 bytes per second, 5000 bytes up plus 5000 down make 10000 bytes, about 0.5 s,
        // so the monitor must count 10000. The check uses 0.4 s to leave timing slack.
        manager.speedLimiter().bytesPerSecond = 20_000
        val before = manager.speedMonitor().totalBytes()
        val on = chain(request(body = body)) { Response(it, 200, emptyMap(), responseBody) }
        val start = System.nanoTime()
        val limited = SpeedLimitInterceptor(OkHttpClient.Builder().enableSpeedLimit(true).build()).intercept(on)
        val sent = ByteArrayOutputStream().also { on.sent!!.body()!!.writeTo(it) }.toByteArray()
        val read = limited.body!!.byteStream().readBytes()
        val seconds = (System.nanoTime() - start) / 1e9
        // The limiter is a shared singleton, so it is reset before the asserts to keep a failed
        // check from throttling later tests.
        manager.speedLimiter().bytesPerSecond = 0
        assertTrue(data.contentEquals(sent) && data.contentEquals(read))
        assertEquals(10_000L, manager.speedMonitor().totalBytes() - before)
        assertTrue("took $seconds s", seconds >= 0.4)
    }

    @Test
    fun loggerFollowsCenter() {
        val source = CenterSource()
        val provider = LoggerProvider(source)
        // The provider returns null until the source holds a center, then returns the logger of
        // whichever center was set last.
        assertNull(provider())
        source.update(center)
        assertSame(center.logger, provider())
        val other = HeyCenter(RuntimeEnvironment.getApplication(), Logger())
        source.update(other)
        assertSame(other.logger, provider())
    }
}
