/*
 * Runs DnsUnionLogic against a local DnsServer that serves a fixed table, and checks lookups,
 * caching, failure filtering, stale-while-refresh and failure reporting. The server's request
 * count shows when a lookup actually went out.
 */
package com.heytap.httpdns.union

import com.heytap.common.Logger
import com.heytap.common.iinterface.IDeviceInfo
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.IpListChangeNotifier
import com.heytap.httpdns.config.DeviceResource
import com.heytap.httpdns.config.DnsConfig
import com.heytap.httpdns.config.DnsEnv
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.serverHost.ServerHostClient
import com.heytap.httpdns.serverHost.ServerHostUrls
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import servers.DnsServer
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DnsUnionLogicTest {
    private val table = mapOf(
        "x.test" to "unitX\n1.1.1.1,600,10,0,0\n1.1.1.9,abc,10,0,0\n1.1.1.3,600,5,0,0",
        "z.test" to "unitZ\n3.3.3.3,0,10,0,0",
        "empty.test" to "unitE\n"
    )

    @Test
    fun looksUpRefreshesAndCaches() {
        val logger = Logger()
        val dao = HttpDnsDao.getInstance(RuntimeEnvironment.getApplication(), logger, "test", "")
        val device = DeviceResource(logger, object : IDeviceInfo {
            override val carrier = "CMCC"
            override val adg = "g1"
        }, Executors.newSingleThreadExecutor())
        val changes = mutableListOf<Pair<String, List<String>>>()
        // Records the host and IP list of each change notification.
        IpListChangeNotifier.addListener { host, ips -> changes.add(host to ips) }
        DnsServer(0, ServerHostUrls.dnsUnionUrl(), table).use { server ->
            val env = DnsEnv("cn", server.url())
            val stat = HttpStatHelper(HeyCenter(RuntimeEnvironment.getApplication(), logger), StatConfig(true), RuntimeEnvironment.getApplication().getSharedPreferences("stat", 0))
            // Builds a fresh DnsUnionLogic over the same dao and device.
            fun logic() = DnsUnionLogic(env, DnsConfig("aug1"), device, dao, ServerHostClient(env, logger), stat)
            val logic = logic()

            val first = logic.lookupDnsIndex(DnsIndex("x.test"))
            assertEquals("unitX", first.first)
            assertEquals(setOf("1.1.1.1", "1.1.1.3"), first.second.map { it.ip }.toSet())
            assertEquals(listOf("x.test" to listOf("1.1.1.1", "1.1.1.3")), changes)
            assertEquals(1, server.requests())
            assertEquals(first.second.toSet(), logic.lookupDnsIndex(DnsIndex("x.test")).second.toSet())
            assertEquals(setOf("1.1.1.1", "1.1.1.3"), logic().lookupDnsIndex(DnsIndex("x.test")).second.map { it.ip }.toSet())
            // Neither the repeat lookup nor a fresh logic() asked the server again, so the count
            // stays at 1.
            assertEquals(1, server.requests())

            logic.getAddressInfo("x.test")!!.ipList.filter { it.ip == "1.1.1.1" }.forEach {
                it.failCount = 1
                it.failTime = System.currentTimeMillis()
            }
            assertEquals(listOf("1.1.1.3"), logic.lookupDnsIndex(DnsIndex("x.test")).second.map { it.ip })

            logic.lookupDnsIndex(DnsIndex("z.test", 443))
            val expired = logic.lookupDnsIndex(DnsIndex("z.test", 443))
            // The second z.test lookup still returns the expired IP.
            assertEquals(listOf("3.3.3.3"), expired.second.map { it.ip })
            assertTrue(expired.second[0].isExpire())
            val deadline = System.currentTimeMillis() + 5000
            // Polls every 50 ms, for up to 5 seconds, for the refresh that the stale hit starts in
            // the background.
            while (server.requests() < 3 && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(3, server.requests())

            assertTrue(logic.lookupDnsIndex(DnsIndex("empty.test")).second.isEmpty())
            server.close()
            assertTrue(logic.lookupDnsIndex(DnsIndex("down.test")).second.isEmpty())
            // An empty answer is not reported as a failure; only down.test, looked up after the
            // server closed, is reported.
            assertEquals(listOf("down.test"), stat.dnsFails().map { it.host })
        }
    }
}
