package com.heytap.httpdns.domainUnit

/**
 * 域名的单元化信息
 */
data class DomainUnitEntity(
    var dnUnitSet: String = "",
    var expire: Long = 0,
    var host: String = "",
    var aug: String? = null,
    var adg: String? = null
)
