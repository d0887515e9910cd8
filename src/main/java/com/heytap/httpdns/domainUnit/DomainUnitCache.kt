/*
 * Keeps each host's unit set for the configured aug: it reads memory, then the database, and an
 * update writes to both. With domain units switched off, every host gets "default".
 */
package com.heytap.httpdns.domainUnit

import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.MemoryCache
import com.heytap.httpdns.config.DeviceResource
import com.heytap.httpdns.config.DnsConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * 域名的单元化信息缓存：先内存，后数据库
 */
class DomainUnitCache(
    private val dnsConfig: DnsConfig,
    private val deviceResource: DeviceResource,
    private val databaseHelper: HttpDnsDao,
    private val httpStatHelper: HttpStatHelper?
) {
    val memoryCache = MemoryCache<DomainUnitEntity>()

    fun buildKey(host: String): String = host + dnsConfig.aug

    /**
     * The unit set of the host for this aug, or null when none is known.
     */
    fun getDnUnitSet(host: String): String? {
        if (!dnsConfig.isDomainUnitEnabled()) {
            return getDefaultDnUnitSet()
        }
        val key = buildKey(host)
        // The key is host plus aug: host "a.com" with aug "x" gives "a.comx".
        memoryCache.cacheStore[key]?.firstOrNull()?.let { return it.dnUnitSet }
        // A stored row with a null aug matches an empty aug; when no row matches, the result is
        // null and nothing is cached.
        val stored = databaseHelper.getDnUnitSet(host).firstOrNull { it.aug.orEmpty() == dnsConfig.aug } ?: return null
        memoryCache.cacheStore[key] = listOf(stored)
        return stored.dnUnitSet
    }

    /**
     * A blank unit set is refused with false. Otherwise memory and database both get the new
     * entity, with effectiveTime as its expire and the device group as adg. This runs whether or
     * not domain units are enabled.
     */
    fun updateDnUnit(host: String, dnUnitSet: String, effectiveTime: Long, type: String): Boolean {
        if (dnUnitSet.isBlank()) {
            return false
        }
        val entity = DomainUnitEntity(dnUnitSet, effectiveTime, host, dnsConfig.aug, deviceResource.deviceInfo.adg)
        memoryCache.cacheStore[buildKey(host)] = listOf(entity)
        databaseHelper.updateDnUnitSet(entity)
        deviceResource.logger.d("DomainUnitCache", "update $type unit of $host to $dnUnitSet")
        return true
    }

    companion object {
        private const val DEFAULT_DN_UNIT_SET = "default"

        @JvmStatic
        fun getDefaultDnUnitSet(): String = DEFAULT_DN_UNIT_SET
    }
}
