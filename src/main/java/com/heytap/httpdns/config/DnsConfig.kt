/*
 * HTTP DNS settings: aug, domain units (on by default), enabled (off by default) and region code
 * (CN by default).
 */
package com.heytap.httpdns.config

/**
 * HTTP DNS 配置
 */
class DnsConfig(
    val aug: String = "",
    private val domainUnitEnabled: Boolean = true,
    private val enabled: Boolean = false,
    private val regionCode: String = "CN"
) {
    fun isDomainUnitEnabled(): Boolean = domainUnitEnabled

    fun enable() = enabled

    fun region() = regionCode
}
