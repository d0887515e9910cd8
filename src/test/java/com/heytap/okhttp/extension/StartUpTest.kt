/*
 * Tests that HeyInitializer starts a HeyCenter from a client builder and a HeyConfig, using a
 * local DnsServer and ConfigServer that system properties point it at. It checks which components,
 * interceptors and header handlers start-up registers, which config codes each product asks the
 * config server for, and how fetched configs change retry decisions and lookups. Start-up work
 * runs on the single-thread pool passed in the config, so waiting on an empty task flushes it
 * before the synchronous asserts. Results that come back over the network are polled with await
 * instead.
 */
package com.heytap.okhttp.extension

import com.heytap.common.Logger
import com.heytap.common.component.ConnectionHealth
import com.heytap.common.iinterface.IHttpDns
import com.heytap.common.iinterface.IIdProvider
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.common.iinterface.UserAgentHelper
import com.heytap.httpdns.config.DnsConfig
import com.heytap.httpdns.serverHost.ServerHostUrls
import com.heytap.ipswitcher.IPSwitcher
import com.heytap.ipswitcher.config.IPv6ConfigService
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.http.detector.NetworkDetector
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.trace.AppTraceConfigService
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.AppTraceProvider
import com.heytap.nearx.tap.DefaultRequestHandler
import com.heytap.nearx.tap.Version
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatConfig
import com.heytap.retry.RetryHandler
import com.heytap.retry.RetryHandlerProvider
import com.heytap.trace.AppTrace
import com.heytap.trace.AppTraceConfig
import java.net.ConnectException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.await
import servers.ConfigServer
import servers.DnsServer

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Gathers every config code asked for by one product across all recorded requests; a set, so a
     * repeated check of the same code counts once.
     */
    private fun ConfigServer.codesOf(productId: String) =
        requests.filter { it.product_id == productId }.flatMap { request -> request.item_list.map { it.config_code } }.toSet()

    @Test
    fun createHeyCenterSetsTheCentreGoing() {
        // The canned record for start.test is what the lookup at the end must return as the single
        // address 5.5.5.5.
        DnsServer(0, ServerHostUrls.dnsUnionUrl(), mapOf("start.test" to "unitS\n5.5.5.5,600,10,0,0")).use { dns ->
            ConfigServer(0, "/check", mapOf("v6" to ConfigServer.Config(1, 2, "a.test=2\nb.test=0".toByteArray()), "tr" to ConfigServer.Config(0, 2))).use { configs ->
                System.setProperty("httpdns.server.url", dns.url())
                // Both properties are set before createHeyCenter so that the DNS and config
                // traffic it starts reaches these local servers.
                System.setProperty("cloudconfig.update.url.release", configs.url() + "/check")
                // One worker runs tasks in order, so the empty task submitted below finishes only
                // after every task start-up queued before it.
                val pool = Executors.newSingleThreadExecutor()
                val builder = OkHttpClient.Builder()
                    .addInterceptor(AppTraceInterceptor(Logger(), AppTrace(AppTraceProvider.getFetchManager("hey", Logger()))))
                val listener = object : DetectListener {
                    override fun onDetectResult(result: String) {}
                }
                // heyTapId has surrounding spaces on purpose: the provider must hand back "id"
                // trimmed.
                val config = HeyConfig(
                    context, cloudProductId = "hey", appId = "test", heyTapId = " id ", iPv6Config = IPv6Config(true, "v6"),
                    appTraceConfig = AppTraceConfig(true, "tr"), statConfig = StatConfig(true), httpDnsConfig = DnsConfig(enabled = true),
                    enableNetDetect = true, detectListener = listener, threadPool = pool
                )
                // The !! is needed because createHeyCenter gives null for a null config.
                val center = HeyInitializer.createHeyCenter(builder, config)!!
                pool.submit {}.get(10, TimeUnit.SECONDS)

                // The builder already carries one AppTraceInterceptor, so a count of one shows
                // start-up did not add a second.
                assertEquals(1, builder.interceptors().count { it is AppTraceInterceptor })
                assertEquals("id", center.getComponent(IIdProvider::class.java).heyTapId())
                assertNotNull(center.getComponent(HttpStatHelper::class.java))
                assertSame(IPSwitcher.getInstance(), center.getComponent(ConnectionHealth::class.java))
                assertEquals(Version.userAgent(), center.getComponent(UserAgentHelper::class.java).userAgent)
                assertSame(listener, center.getComponent(DetectListener::class.java))
                assertEquals("hey", center.getComponent(NetworkDetector::class.java).productId)
                assertSame(RetryHandlerProvider.get("hey"), center.getComponent(RetryHandler::class.java))
                // Exactly one request-header handler is registered, and it writes "hey:0" under
                // the response interceptor's header name.
                assertEquals(1 to 1, center.requestHeaderHandles.size to center.responseHeaderInterceptors.size)
                val headers = mutableMapOf<String, String>()
                center.requestHeaderHandles[0].accept(headers)
                assertEquals("hey:0", headers[ResponseHeaderInterceptorImpl.HEADER])

                // The config fetch is asynchronous, so this waits until the server has recorded a
                // request for product "hey".
                await { configs.codesOf("hey").isNotEmpty() }
                // Both codes are asked for because the IPv6 and trace switches are both on.
                assertEquals(setOf("v6", "tr"), configs.codesOf("hey"))
                // Counts how many times in a row shouldRetry allows a retry after a connect
                // failure on host; the v6 config served above sets a.test to 2 and b.test to 0.
                fun retries(host: String): Int {
                    val chain = object : Interceptor.Chain {
                        val request = Request(HttpUrl(host, 443))
                        override fun request() = request
                        override fun proceed(request: Request) = Response(request, 200)
                    }
                    // generateSequence without a seed calls the lambda again and again, and
                    // takeWhile stops at the first false, so shouldRetry must eventually refuse or
                    // this never ends.
                    return generateSequence { RetryPolicy.shouldRetry(center, chain, ConnectException("failed to connect")) }.takeWhile { it }.count()
                }
                // The v6 config is applied only after it is fetched, hence the wait before a.test
                // reaches two retries.
                await { retries("a.test") == 2 }
                assertEquals(0, retries("b.test"))
                assertEquals(listOf("5.5.5.5"), center.getComponent(IHttpDns::class.java).lookup("start.test").map { it.ip })

                // A second center built with a default user agent reports that string instead of
                // Version.userAgent().
                val given = HeyInitializer.createHeyCenter(OkHttpClient.Builder(), HeyConfig(context, defUserAgent = "ua/1", threadPool = pool))!!
                assertEquals("ua/1", given.getComponent(UserAgentHelper::class.java).userAgent)
                pool.shutdown()
            }
        }
    }

    @Test
    fun startUpRefusesWhatItCannotUse() {
        // createCloudConfig gives null for a config built from the context alone.
        assertNull(HeyInitializer.createCloudConfig(HeyCenter(context, Logger()), HeyConfig(context)))
        assertNull(HeyInitializer.createHeyCenter(OkHttpClient.Builder(), null))
        val thrown = runCatching { HeyInitializer.createHeyCenter(OkHttpClient.Builder(), HeyConfig(null)) }.exceptionOrNull()
        assertTrue(thrown is IllegalArgumentException)
    }

    @Test
    fun resolversFollowTheSwitchesThatAreOn() {
        // resolve maps each service class to its config code with -1; a class it does not know
        // gets an empty code.
        val provider = ServiceConfigProvider(IPv6Config(true, "v6"), AppTraceConfig(true, "tr"))
        assertEquals(listOf(Pair("v6", -1), Pair("tr", -1), Pair("", -1)),
            listOf(IPv6ConfigService::class.java, AppTraceConfigService::class.java, String::class.java).map { provider.resolve(it) })

        HeyCenter.addService(IRequestHandler::class.java, DefaultRequestHandler())
        ConfigServer(0, "/check", emptyMap()).use { configs ->
            System.setProperty("cloudconfig.update.url.release", configs.url() + "/check")
            val center = HeyCenter(context, Logger())
            // Each product name carries (IPv6 on, trace on), so the codes the server records per
            // product show which switches were honoured.
            val branches = mapOf("both" to (true to true), "v6only" to (true to false), "tronly" to (false to true))
            branches.forEach { (product, switches) ->
                val config = HeyConfig(context, cloudProductId = product, iPv6Config = IPv6Config(switches.first, "v6"),
                    appTraceConfig = AppTraceConfig(switches.second, "tr"))
                assertNotNull(HeyInitializer.createCloudConfig(center, config))
            }
            await { branches.keys.all { configs.codesOf(it).isNotEmpty() } }
            // Only codes whose switch is on are asked for: "v6only" asks for {v6} and "tronly" for
            // {tr}.
            assertEquals(listOf(setOf("v6", "tr"), setOf("v6"), setOf("tr")), branches.keys.map { configs.codesOf(it) })
        }
    }
}
