/*
 * Resolves a host to a list of IPs by combining a per-host unit set with an IP list, both held in
 * memory caches backed by the database. lookupDnsIndex reads the unit set and then asks
 * lookupIpList for cached IPs. lookupIpList answers with a status code: 0 is a hit, 1 is a miss
 * that triggers a synchronous refresh and a second lookup, and 2 means every match has expired, so
 * the stale list is returned while an asynchronous refresh runs. refreshIpList calls the union
 * endpoint and parses the body: the first line is the unit set and each later line is an IP. It
 * writes both results back to the caches and the database, and pendingHosts lets only one refresh
 * per host and carrier key run at a time.
 */
package com.heytap.httpdns.union

import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.util.IpUtil
import com.heytap.common.util.ListPicker
import com.heytap.common.util.StrUtil
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.IpListChangeNotifier
import com.heytap.httpdns.config.DeviceResource
import com.heytap.httpdns.config.DnsConfig
import com.heytap.httpdns.config.DnsEnv
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.dnsList.DnsListCache
import com.heytap.httpdns.domainUnit.DomainUnitCache
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostClient
import com.heytap.httpdns.serverHost.ServerHostRequest
import com.heytap.httpdns.serverHost.ServerHostResponse
import com.heytap.httpdns.serverHost.ServerHostUrls
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.TimeUnit

/**
 * Both caches are built from the same config, device resource and DAO, and refreshes write their
 * results back through those caches.
 */
class DnsUnionLogic(
    private val dnsEnv: DnsEnv,
    val dnsConfig: DnsConfig,
    val deviceResource: DeviceResource,
    private val databaseHelper: HttpDnsDao,
    private val dnsServiceClient: ServerHostClient,
    private val httpStatHelper: HttpStatHelper?
) {

    /**
     * Holds DomainUnitEntity values for each host; refreshIpList replaces its memory entry and its
     * database row.
     */
    private val domainUnitCache = DomainUnitCache(dnsConfig, deviceResource, databaseHelper, httpStatHelper)

    /**
     * Keyed by host and carrier through buildKey; each entry is a one-element list holding that
     * host's AddressInfo.
     */
    private val dnsListCache = DnsListCache(dnsConfig, deviceResource, databaseHelper)

    private val logger: Logger by lazy {
        deviceResource.logger
    }

    /**
     * Keys of refreshes in flight: add returns false when a key is already present, so a
     * concurrent refresh for the same host and carrier returns null at once.
     */
    private val pendingHosts = ConcurrentSkipListSet<String>()

    /**
     * An IPv4 literal is turned into bytes and wrapped with the host name, and an IPv6 literal is
     * parsed by getByName; neither performs a network lookup. Any other string leaves the existing
     * inetAddress in place. The address is stored on ipInfo as a side effect, which is what the
     * callers rely on, since they ignore the return value.
     */
    private fun resolveInetAddress(ipInfo: IpInfo): InetAddress? {
        try {
            when {
                IpUtil.isIpV4(ipInfo.ip) -> {
                    ipInfo.inetAddress = InetAddress.getByAddress(ipInfo.host, IpUtil.ipToBytes(ipInfo.ip))
                }
                IpUtil.isIpV6(ipInfo.ip) -> {
                    ipInfo.inetAddress = InetAddress.getByName(ipInfo.ip)
                }
            }
            return ipInfo.inetAddress
        } catch (t: UnknownHostException) {
            logger.i(TAG, "create inetAddress fail ${ipInfo.ip}")
        }
        return null
    }

    /**
     * Returns status 0 for a usable unexpired last IP or when some matching entry is unexpired, 2
     * when every matching entry has expired, and 1 with an empty list when nothing matches the
     * requested port, carrier and unit set.
     */
    private fun lookupIpList(dnsIndex: DnsIndex, dnUnitSet: String): Pair<Int, List<IpInfo>> {
        var ipStatus = 0
        val result = mutableListOf<IpInfo>()
        val carrier = deviceResource.deviceInfo.carrier
        var addressInfo: AddressInfo? = getAddressInfo(dnsIndex.host)
        // With no cached entry, a new AddressInfo for the host and the normalized carrier is used
        // so the steps below still have an object to read and extend.
        if (addressInfo == null) {
            addressInfo = AddressInfo(dnsIndex.host, DnsType.TYPE_HTTP.value, StrUtil.normalize(carrier))
        }
        val latelyIp = addressInfo!!.latelyIp
        // The last IP must pass the same checks as the list entries, against the requested port or
        // 80.
        if (latelyIp != null) {
            if (isIpUsable(latelyIp, dnsIndex.port ?: DEFAULT_PORT, dnUnitSet, carrier)) {
                result.add(latelyIp)
                // An unexpired last IP is returned on its own, skipping the list.
                if (!latelyIp.isExpire() && result.size > 0) {
                    result.forEach {
                        resolveInetAddress(it)
                    }
                    logger.d(TAG, "late Ip cache hit :${result.toList()}")
                    return Pair(0, result)
                }
                // An expired last IP is not put first: it takes its place among the usable IPs below.
                result.clear()
            }
        }
        val temp = mutableListOf<IpInfo>()
        addressInfo.ipList.let { ipInfos ->
            ipInfos.forEach { ipInfo ->
                // IPs with port 0 get a copy with the requested port, unless such an entry already exists
                if (isIpUsable(ipInfo, 0, dnUnitSet, carrier)) {
                    val newIpInfo = IpInfo(
                        ipInfo.host,
                        ipInfo.dnsType,
                        ipInfo.ttl,
                        ipInfo.carrier,
                        ipInfo.ip,
                        dnsIndex.port ?: DEFAULT_PORT,
                        ipInfo.weight,
                        ipInfo.dnUnitSet,
                        ipInfo.failCount,
                        ipInfo.failTime,
                        ipInfo.failMsg,
                        ipInfo.expire,
                        ipInfo.inetAddress
                    )
                    temp.add(newIpInfo)
                    ipInfos.forEach {
                        val portSame = ipInfo.ip == it.ip && (dnsIndex.port ?: DEFAULT_PORT) == it.port
                        val carrierSame = it.carrier.equals(StrUtil.normalize(carrier), true)
                        val unitSame = dnUnitSet.isEmpty() || it.dnUnitSet.isNullOrBlank() || StrUtil.normalize(it.dnUnitSet)
                            .equals(dnUnitSet, true)
                        if (portSame && carrierSame && unitSame) {
                            temp.remove(newIpInfo)
                        }
                    }
                }
            }
            // New copies are appended, persisted and put back into the memory cache under the host
            // and carrier key, so later lookups match them directly.
            if (temp.isNotEmpty()) {
                addressInfo.ipList.addAll(temp)
                databaseHelper.updateAddressInfos(addressInfo)
                val key = dnsListCache.buildKey(addressInfo.host, addressInfo.carrier)
                dnsListCache.memoryCache.cacheStore.put(key, listOf(addressInfo))
            }
        }
        // This filter runs after the port copies are added, so a port-0 entry now takes part
        // through its copy.
        val ipInfos = addressInfo.ipList.filter {
            isIpUsable(it, dnsIndex.port ?: DEFAULT_PORT, dnUnitSet, carrier)
        }
        val validIpInfos = ipInfos.filter { !it.isExpire() }
        // Unexpired entries are preferred. If ListPicker.pick returns null, the last element of
        // the same list is used.
        val ipInfo = when {
            validIpInfos.isNotEmpty() -> ListPicker.pick(validIpInfos) ?: validIpInfos.last()
            ipInfos.isNotEmpty() -> ListPicker.pick(ipInfos) ?: ipInfos.last()
            else -> null
        }
        // The picked IP goes first and the others follow in list order: with [A, B, C] and B
        // picked, the result is [B, A, C].
        if (ipInfo != null) {
            result.add(ipInfo)
            ipInfos.forEach {
                if (ipInfo != it) {
                    result.add(it)
                }
            }
        }
        // Status 2 is set only when the result was built from expired entries alone.
        if (result.isNotEmpty() && validIpInfos.isEmpty()) {
            ipStatus = 2
            logger.d(TAG, "all match ip expire:${ipInfos.toList()}")
        }
        if (result.isNotEmpty()) {
            result.forEach {
                resolveInetAddress(it)
            }
            logger.d(TAG, "ip list cache hit :ip info ${result.toList()}")
            return Pair(ipStatus, result)
        } else {
            ipStatus = 1
            logger.d(TAG, "ip list cache not hit")
        }
        return Pair(ipStatus, emptyList())
    }

    /**
     * The first body line becomes the entity's unit set as it is, together with the host, the
     * config's aug and the device's adg.
     */
    private fun buildDomainUnitEntity(host: String, body: String): DomainUnitEntity {
        logger.i(TAG, "requestDnUnitSetThread success. host:$host, dnUnitSet:$body")
        return DomainUnitEntity(
            body,
            0,
            host,
            dnsConfig.aug,
            deviceResource.deviceInfo.adg
        )
    }

    private fun parseIpInfoLine(host: String, normalCarrier: String, line: String, entityDnUnitSet: String?): IpInfo? {
        if (line.isNotEmpty()) {
            val split = line.trim().split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            // A line made only of commas splits into empty fields, which are all dropped.
            if (split.isEmpty()) return null
            return if (split.size < 5) {
                val ip = split[0]
                if (ip.isNotEmpty()) IpInfo(host, DnsType.TYPE_HTTP.value, DEFAULT_TTL, normalCarrier, ip) else null
            } else {
                try {
                    val ip = split[0]
                    val ttl = split[1].toLong()
                    val weight = split[2].toInt()
                    val info = IpInfo(host, DnsType.TYPE_HTTP.value, ttl, normalCarrier, ip, weight = weight, dnUnitSet = entityDnUnitSet)
                    logger.d(TAG, "parseIpInfo--line:$line, info:$info")
                    info
                } catch (t: Throwable) {
                    logger.i(TAG, "parseIpInfo--Exception:", t)
                    null
                }
            }
        } else {
            logger.d(TAG, "parseIpInfo empty line.")
        }
        return null
    }

    private fun reportDnsFail(scheme: String, host: String, msg: String) {
        // Does nothing when no stat helper was supplied.
        httpStatHelper?.reportDnsFail(scheme, host, dnsEnv.region, deviceResource.deviceInfo.adg, dnsConfig.aug, msg)
    }

    /**
     * 判断IP是否可用
     */
    private fun isIpUsable(ipInfo: IpInfo, port: Int, dnUnitSet: String, carrier: String): Boolean {
        // An IP that failed within the last 30 minutes is never usable, whatever its port or
        // carrier.
        if (ipInfo.isFailedRecently(TimeUnit.MINUTES.toMillis(30))) {
            return false
        }
        if (port != ipInfo.port) {
            return false
        }
        if (!ipInfo.carrier.equals(StrUtil.normalize(carrier), true)) {
            return false
        }
        // An empty requested unit set, or an IP with no unit set, accepts any unit; otherwise the
        // normalized values must match, ignoring case.
        if (dnUnitSet.isEmpty()) {
            return true
        }
        val ipDnUnitSet = ipInfo.dnUnitSet
        if (ipDnUnitSet.isNullOrBlank()) {
            return true
        }
        return StrUtil.normalize(ipDnUnitSet)
            .equals(dnUnitSet, true)
    }

    fun getDnUnitSet(host: String): String? = domainUnitCache.getDnUnitSet(host)

    fun getAddressInfo(host: String): AddressInfo? = dnsListCache.getAddressInfo(host)

    /**
     * 刷新HTTPDns IP列表
     * 同一个Host同一时间只发起一个刷新请求
     */
    fun refreshIpList(
        addressInfo: AddressInfo,
        isAsync: Boolean,
        unitChange: Boolean
    ): Pair<String?, List<IpInfo>?>? {
        val pendingKey = dnsListCache.buildKey(addressInfo.host, addressInfo.carrier)
        // This key is the same one the IP-list memory cache uses, so the refreshed entry is stored
        // under it at the end.
        if (!pendingHosts.add(pendingKey)) return null
        val carrier = deviceResource.deviceInfo.carrier
        // An asynchronous refresh waits one second before sending the request.
        if (isAsync) {
            Thread.sleep(1000L)
        }
        val host = addressInfo.host
        val url = ServerHostUrls.dnsUnionUrl()
        val result = dnsServiceClient.request<Pair<DomainUnitEntity, List<IpInfo>>?>(
            ServerHostRequest<Pair<DomainUnitEntity, List<IpInfo>>?>(url = url, isQuic = true).apply {
                validateWith {
                    // A response is accepted only if it parsed into a unit entity and a non-empty
                    // IP list.
                    it != null && it.first != null && !it.second.isNullOrEmpty()
                }
                onResponse { serverHostResponse: ServerHostResponse? ->
                    when {
                        serverHostResponse == null -> {
                            reportDnsFail(url, addressInfo.host, "ServerHostResponse is null")
                        }
                        !serverHostResponse.isSuccess -> {
                            reportDnsFail(url, addressInfo.host, "ServerHostResponse is null,error is ${serverHostResponse.error}")
                        }
                    }
                    serverHostResponse?.body
                        ?.let { body ->
                            val lines = body.lines()
                            // A body made only of blank lines counts as empty.
                            if (lines.filter { it.isNotBlank() }.isEmpty()) {
                                logger.d(TAG, "body is empty")
                                null
                            } else {
                                val domainUnitEntity = buildDomainUnitEntity(addressInfo.host, lines[0])
                                val entityDnUnitSet = domainUnitEntity.dnUnitSet
                                // A blank unit set is reported but does not stop parsing; the IP
                                // lines are still used.
                                if (entityDnUnitSet.isNullOrBlank()) {
                                    reportDnsFail(url, addressInfo.host, "ret success but unit blank, body is $body")
                                }
                                val rawIpInfos: List<IpInfo> = lines.drop(1)
                                    .mapNotNull { parseIpInfoLine(host, StrUtil.normalize(carrier), it, domainUnitEntity.dnUnitSet) }
                                val ipInfos = rawIpInfos.map {
                                    // With domain units disabled, every parsed IP is given the
                                    // default unit set in place.
                                    if (!dnsConfig.isDomainUnitEnabled()) {
                                        it.dnUnitSet = DomainUnitCache.getDefaultDnUnitSet()
                                    }
                                    it
                                }
                                Pair(domainUnitEntity, ipInfos)
                            }
                        }
                        ?.let { return@onResponse it }
                    logger.w(TAG, "response is empty")
                    return@onResponse null
                }
                addParam("dn", StrUtil.normalize(host))
                addParam("region", dnsEnv.region)
                addParam("adg", deviceResource.deviceInfo.adg)
                // The cached unit set, or the default one, is sent as "set"; refreshSet tells the
                // server whether the unit is being refreshed.
                val dnUnitSet = domainUnitCache.getDnUnitSet(StrUtil.normalize(host))
                if (!dnUnitSet.isNullOrEmpty()) {
                    addParam("set", dnUnitSet)
                } else {
                    addParam("set", DomainUnitCache.getDefaultDnUnitSet())
                }
                addParam("refreshSet", unitChange.toString())
                val aug = dnsConfig.aug
                if (aug.isNotEmpty()) {
                    addParam("aug", aug)
                }
            }
        )
        var refreshResult: Pair<String?, List<IpInfo>?>? = null
        if (result != null) {
            if (result.first != null) {
                // The cached entity is always removed and put back only when its unit set is
                // non-blank. The database row for host and aug is cleared or updated to match.
                val cacheKey = domainUnitCache.buildKey(addressInfo.host)
                val store = domainUnitCache.memoryCache.cacheStore
                store.remove(cacheKey)
                if (!result.first!!.dnUnitSet.isNullOrBlank()) {
                    store.put(cacheKey, listOf(result.first!!))
                }
                if (result.first!!.dnUnitSet.isNullOrBlank()) {
                    databaseHelper.clearDnUnitSet(addressInfo.host, dnsConfig.aug)
                } else {
                    databaseHelper.updateDnUnitSet(result.first!!)
                }
            }
            // The unit set is returned only when it is non-blank; otherwise the caller gets null.
            val unit = if (result.first != null && !result.first!!.dnUnitSet.isNullOrBlank()) {
                result.first?.dnUnitSet
            } else null
            var ipList: List<IpInfo>? = result.second
            if (!result.second.isNullOrEmpty()) {
                // Collects cached entries that failed recently and whose IP the server returned
                // again, so their failure state survives the refresh.
                val failedIps = mutableListOf<IpInfo>()
                val store = dnsListCache.memoryCache.cacheStore
                val cachedInfo = store.get(pendingKey)?.firstOrNull()
                cachedInfo?.ipList?.forEach {
                    if (it.isFailedRecently()) {
                        result.second.forEach { ipInfo ->
                            if (ipInfo.ip == it.ip) {
                                failedIps.add(it)
                            }
                        }
                    }
                }
                // The server list replaces the old one. Each kept failed entry takes the expire
                // time and weight of the fresh entry with the same IP and is appended, so that IP
                // appears twice: once fresh and once with its failure record.
                addressInfo.ipList = result.second.toMutableList()
                addressInfo.ipList.forEach {
                    failedIps.forEach { ipInfo ->
                        if (ipInfo.ip == it.ip) {
                            ipInfo.expire = it.expire
                            ipInfo.weight = it.weight
                        }
                    }
                }
                addressInfo.ipList.addAll(failedIps)
                // The last IP is cleared so the next lookup picks from the new list.
                addressInfo.latelyIp = null
                store.put(pendingKey, listOf(addressInfo))
                databaseHelper.updateAddressInfos(addressInfo)
                logger.d(TAG, "notify ${addressInfo.host} ip list change to client for evict the connection ")
                // Listeners are told the IPs the server returned, without the kept failed entries.
                IpListChangeNotifier.notifyChange(addressInfo.host, result.second.map { it.ip })
                ipList = addressInfo.ipList
            }
            refreshResult = Pair(unit, ipList)
        }
        // Releasing the key lets the next refresh for this host and carrier proceed.
        pendingHosts.remove(pendingKey)
        return refreshResult
    }

    /**
     * Returns the unit set, or "" when none could be obtained, together with the IP list found in
     * the cache.
     */
    fun lookupDnsIndex(dnsIndex: DnsIndex): Pair<String, List<IpInfo>> {
        val dnUnitSet = getDnUnitSet(dnsIndex.host)
        return if (dnUnitSet != null) {
            logger.i(TAG, "dns unit cache hit $this for ${dnsIndex.host}, start lookup from cache")
            val lookupIpListResult = lookupIpList(dnsIndex, dnUnitSet)
            var ipInfos = lookupIpListResult.second
            when (lookupIpListResult.first) {
                1 -> {
                    logger.d(TAG, "ip list refresh now")
                    // On a miss, the refresh blocks and asks the server to refresh the unit, and
                    // then the cache is read again.
                    refreshHost(dnsIndex.host, isAsync = false, firstTimeSync = true, unitChange = true)
                    ipInfos = lookupIpList(dnsIndex, dnUnitSet).second
                }
                2 -> {
                    logger.d(TAG, "ip list async refresh")
                    // When every entry has expired, the stale list is returned now and the refresh
                    // runs on the executor.
                    refreshHost(dnsIndex.host, isAsync = true, firstTimeSync = false, unitChange = false)
                }
            }
            Pair(dnUnitSet, ipInfos)
        } else {
            // With no cached unit set, a blocking refresh runs first. If a unit set is still
            // missing, "" is used, which isIpUsable treats as accepting any unit.
            refreshHost(dnsIndex.host, isAsync = false, firstTimeSync = true, unitChange = true)
            logger.i(TAG, "pull dns unit and ip list sync")
            val unit = getDnUnitSet(dnsIndex.host) ?: ""
            val lookupIpListResult = lookupIpList(dnsIndex, unit)
            Pair(unit, lookupIpListResult.second)
        }
    }

    /**
     * When firstTimeSync is true the task runs on the calling thread and its outcome is returned.
     * Otherwise it is queued on the executor and false is returned at once.
     */
    fun refreshIpListOrAsync(
        addressInfo: AddressInfo,
        isAsync: Boolean,
        firstTimeSync: Boolean,
        unitChange: Boolean
    ): Boolean {
        // The task reports true only when the refresh returned a unit set and a non-empty IP list.
        val refreshTask = {
            val result = refreshIpList(addressInfo, isAsync, unitChange)
            result != null && result.first != null && !result.second.isNullOrEmpty()
        }
        if (firstTimeSync) {
            return refreshTask()
        } else {
            // The outcome of the queued task is discarded.
            deviceResource.executor.execute { refreshTask() }
        }
        return false
    }

    fun updateDnUnit(host: String, dnUnitSet: String, effectiveTime: Long, type: String): Boolean {
        return domainUnitCache.updateDnUnit(host, dnUnitSet, effectiveTime, type)
    }

    fun refreshHost(host: String, isAsync: Boolean, firstTimeSync: Boolean, unitChange: Boolean): Boolean {
        val carrier = deviceResource.deviceInfo.carrier
        // Reuses the cached AddressInfo so that refreshIpList can carry over its recently failed
        // IPs.
        var addressInfo: AddressInfo? = getAddressInfo(host)
        if (addressInfo == null) {
            addressInfo = AddressInfo(host, DnsType.TYPE_HTTP.value, StrUtil.normalize(carrier))
        }
        return refreshIpListOrAsync(addressInfo, isAsync, firstTimeSync, unitChange)
    }

    companion object {
        private const val TAG = "DnsUnionLogic"
        private const val DEFAULT_TTL = 3600L
        /**
         * Used whenever a DnsIndex has no port; DEFAULT_TTL applies to IP lines that carry no TTL
         * field.
         */
        private const val DEFAULT_PORT = 80
    }
}
