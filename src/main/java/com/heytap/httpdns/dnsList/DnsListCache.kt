/*
 * Finds a host's address for the device's current carrier in memory first, then in the database,
 * and keeps database hits in memory.
 */
package com.heytap.httpdns.dnsList

import com.heytap.common.bean.DnsType
import com.heytap.common.util.StrUtil
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.MemoryCache
import com.heytap.httpdns.config.DeviceResource
import com.heytap.httpdns.config.DnsConfig

/**
 * 域名的 IP 列表缓存：先内存，后数据库
 */
class DnsListCache(
    private val dnsConfig: DnsConfig,
    private val deviceResource: DeviceResource,
    private val databaseHelper: HttpDnsDao
) {
    val memoryCache = MemoryCache<AddressInfo>()

    fun buildKey(host: String, carrier: String): String = host + carrier

    fun getAddressInfo(host: String): AddressInfo? {
        // The carrier is trimmed and lower-cased, so host "a.com" with carrier " ABC " gives the
        // key "a.comabc".
        val carrier = StrUtil.normalize(deviceResource.deviceInfo.carrier)
        val key = buildKey(host, carrier)
        memoryCache.cacheStore[key]?.firstOrNull()?.let { return it }
        // A miss is not cached, so the next call asks the database again.
        return databaseHelper.queryAddressInfo(host, DnsType.TYPE_HTTP, carrier)?.also {
            memoryCache.cacheStore[key] = listOf(it)
        }
    }
}
