package com.heytap.httpdns.serverHost

/**
 * 预置域名对应的服务器地址
 */
data class ServerHostInfo(
    var host: String = "",
    var presetHost: String = "",
    var dnUnitSet: String? = null
)
