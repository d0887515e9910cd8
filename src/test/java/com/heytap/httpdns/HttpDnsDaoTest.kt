/*
 * A Robolectric test that writes to each table HttpDnsDao keeps and reads the data back: address
 * lists, domain unit sets, the white list, DNS server hosts and per-carrier IP rows. It then
 * renames every table away under the DAO and checks that reads come back empty or null and that a
 * write does not throw, before restoring the names.
 */
package com.heytap.httpdns

import android.database.sqlite.SQLiteDatabase
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpDnsDaoTest {
    private val http = DnsType.TYPE_HTTP

    /**
     * Every IP has a ttl of 600 and port 443; only host, address, carrier and unit vary per call.
     */
    private fun ip(host: String, ip: String, carrier: String = "cmcc", unit: String? = "u1") =
        IpInfo(host, http.value, 600, carrier, ip, 443, 10, unit)

    @Test
    fun storesAndReadsEveryTable() {
        val context = RuntimeEnvironment.getApplication()
        val dao = HttpDnsDao.getInstance(context, Logger(), "test", "")

        val address = AddressInfo("a.com", http.value, "cmcc").apply { ipList.addAll(listOf(ip("a.com", "1.1.1.1"), ip("a.com", "1.1.1.2"))) }
        dao.updateAddressInfos(address)
        dao.updateAddressInfos(AddressInfo("b.com", http.value, "cmcc").apply { ipList.add(ip("b.com", "2.2.2.2")) })
        // a.com comes back with both IPs in insertion order and its unit set kept, and an unknown
        // host gives null.
        val read = dao.queryAddressInfo("a.com", http, "cmcc")!!
        assertEquals(listOf("1.1.1.1", "1.1.1.2"), read.ipList.map { it.ip })
        assertEquals("u1", read.ipList[0].dnUnitSet)
        assertNull(dao.queryAddressInfo("c.com", http, "cmcc"))

        dao.updateDnUnitSet(DomainUnitEntity("set1", 0, "a.com", "aug1", "adg"))
        dao.updateDnUnitSet(DomainUnitEntity("set2", 0, "a.com", "aug2", "adg"))
        // Same host and aug as set1, so it replaces set1, and a.com's list is expected as set2
        // then set1b.
        dao.updateDnUnitSet(DomainUnitEntity("set1b", 0, "a.com", "aug1", "adg"))
        dao.updateDnUnitSet(DomainUnitEntity("setB", 0, "b.com", "aug1", "adg"))
        assertEquals(listOf("set2", "set1b"), dao.getDnUnitSet("a.com").map { it.dnUnitSet })
        // Clearing by aug removes only that aug's row; after the next clear a.com has no rows,
        // while b.com keeps its one.
        dao.clearDnUnitSet("a.com", "aug2")
        assertEquals(listOf("set1b"), dao.getDnUnitSet("a.com").map { it.dnUnitSet })
        dao.clearDnUnitSet("a.com", "")
        assertTrue(dao.getDnUnitSet("a.com").isEmpty())
        assertEquals(1, dao.getDnUnitSet("b.com").size)

        dao.addWhiteList(mutableListOf(DomainWhiteEntity("a.com"), DomainWhiteEntity("o'neil.com")))
        // Adding a.com again keeps a single copy, and the quote in o'neil.com must survive
        // storage.
        dao.addWhiteList(mutableListOf(DomainWhiteEntity("a.com")))
        assertEquals(setOf("a.com", "o'neil.com"), dao.getWhiteDomainList().map { it.host }.toSet())
        assertEquals(2, dao.getWhiteDomainList().size)
        // Replaces the whole list rather than adding to it.
        dao.updateWhiteDomainList(mutableListOf(DomainWhiteEntity("c.com")))
        assertEquals(listOf("c.com"), dao.getWhiteDomainList().map { it.host })

        dao.updateServerHostList("dns.a", "u1", listOf(ServerHostInfo("10.0.0.1"), ServerHostInfo("10.0.0.2")))
        dao.updateServerHostList("dns.b", null, listOf(ServerHostInfo("10.0.1.1")))
        // A new list for dns.a replaces its earlier two entries, so the total is 1 + 1 = 2, and
        // dns.a's entry carries its host and unit u2.
        dao.updateServerHostList("dns.a", "u2", listOf(ServerHostInfo("10.0.0.3")))
        assertEquals(2, dao.queryServerHostList()!!.size)
        assertEquals(listOf(ServerHostInfo("10.0.0.3", "dns.a", "u2")), dao.queryServerListByHost("dns.a"))

        dao.insertOrReplaceIpInfo(mutableListOf(ip("o'neil.com", "3.3.3.3"), ip("o'neil.com", "3.3.3.3", "cucc")))
        // Re-inserting the same host, IP and carrier keeps one row, and updateIpInfo writes the
        // failure fields onto it.
        dao.insertOrReplaceIpInfo(mutableListOf(ip("o'neil.com", "3.3.3.3")))
        val failed = ip("o'neil.com", "3.3.3.3").apply { failCount = 2; failTime = 99; failMsg = "timeout" }
        dao.updateIpInfo(listOf(failed))
        val byType = dao.queryIpInfoByType(http)
        // Keys join host and carrier, so a.com with cmcc gives a.comcmcc; the cucc row keeps
        // failCount 0.
        assertTrue(byType.keys.containsAll(setOf("a.comcmcc", "b.comcmcc", "o'neil.comcmcc", "o'neil.comcucc")))
        // The IPs stored with a.com's AddressInfo show up here as well.
        assertEquals(2, byType["a.comcmcc"]!!.size)
        assertEquals(listOf(2), byType["o'neil.comcmcc"]!!.map { it.failCount })
        assertEquals(listOf(0), byType["o'neil.comcucc"]!!.map { it.failCount })
        assertEquals("timeout", byType["o'neil.comcmcc"]!![0].failMsg)

        // the tables are gone under the store: reads give their documented empty result or null
        val tables = listOf("AddressInfo", "IpInfo", "DomainUnitEntity", "DomainWhiteEntity", "ServerHostInfo")
        // Opens the DAO's database file directly; use closes it after the ALTER TABLE statements.
        fun rename(from: String, to: String) =
            SQLiteDatabase.openDatabase(dao.context.getDatabasePath("net_okhttp_v2_test.db").path, null, 0).use { db ->
                tables.forEach { db.execSQL("ALTER TABLE $it$from RENAME TO $it$to") }
            }
        // Each table gets the _off suffix, so AddressInfo becomes AddressInfo_off.
        rename("", "_off")
        assertNull(dao.queryAddressInfo("a.com", http, "cmcc"))
        assertTrue(dao.getDnUnitSet("a.com").isEmpty())
        assertTrue(dao.getWhiteDomainList().isEmpty())
        assertTrue(dao.queryIpInfoByType(http).isEmpty())
        assertNull(dao.queryServerHostList())
        assertNull(dao.queryServerListByHost("dns.a"))
        dao.updateAddressInfos(address)
        // Restores the names for later use of the same database file.
        rename("_off", "")
    }
}
