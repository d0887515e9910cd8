/*
 * Serves IHttpDns lookups for a centre through a single DnsUnionLogic. It builds that logic from
 * env, the DNS config, the DAO, a ServerHostClient for env, the centre's logger and stats
 * component, and the IDeviceInfo service registered in HeyCenter. start passes every host in the
 * stored white list to the logic's refreshHost. lookup hands the host and port to the logic and
 * returns only the IP list from its result.
 */
package com.heytap.httpdns

import android.content.SharedPreferences
import com.heytap.common.iinterface.IDeviceInfo
import com.heytap.common.iinterface.IHttpDns
import com.heytap.httpdns.config.DeviceResource
import com.heytap.httpdns.config.DnsConfig
import com.heytap.httpdns.config.DnsEnv
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.serverHost.ServerHostClient
import com.heytap.httpdns.union.DnsUnionLogic
import com.heytap.nearx.okhttp.extension.api.ExtDnsConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.trace.AppTrace
import okhttp3.httpdns.IpInfo
import java.util.concurrent.ExecutorService

/**
 * The centre's HTTP DNS: the lookup logic over the DNS server of env, with the centre's device
 * info, logger and stats.
 */
class HttpDnsManager(
    center: HeyCenter,
    env: DnsEnv,
    dnsConfig: DnsConfig,
    private val extDnsConfig: ExtDnsConfig,
    private val dnsDao: HttpDnsDao,
    private val sp: SharedPreferences,
    private val appTrace: AppTrace?,
    executor: ExecutorService
) : IHttpDns {
    private val dnsUnionLogic = DnsUnionLogic(
        env,
        dnsConfig,
        DeviceResource(center.logger, HeyCenter.getService(IDeviceInfo::class.java), executor),
        dnsDao,
        ServerHostClient(env, center.logger),
        center.getComponent(HttpStatHelper::class.java)
    )

    /** Fetches the unit set and IPs of each white-listed host. */
    fun start() {
        // Hosts are passed one at a time, in the order the DAO returns them, with isAsync false
        // and both the first-sync and unit-change flags set.
        dnsDao.getWhiteDomainList().forEach {
            dnsUnionLogic.refreshHost(it.host, isAsync = false, firstTimeSync = true, unitChange = true)
        }
    }

    /**
     * The pair's second element is the IP list; the first is dropped.
     */
    override fun lookup(host: String, port: Int?): List<IpInfo> = dnsUnionLogic.lookupDnsIndex(DnsIndex(host, port)).second
}
