package com.heytap.httpdns.whilteList

/**
 * 白名单域名
 */
data class DomainWhiteEntity(var host: String = "")
