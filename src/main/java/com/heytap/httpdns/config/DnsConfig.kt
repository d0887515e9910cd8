package com.heytap.httpdns.config

/**
 * HTTP DNS 配置
 */
class DnsConfig(
    val aug: String = "",
    private val domainUnitEnabled: Boolean = true
) {
    fun isDomainUnitEnabled(): Boolean = domainUnitEnabled
}
