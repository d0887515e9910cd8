package com.heytap.httpdns.serverHost

/**
 * DNS 服务的路径，服务器地址见 DnsEnv
 */
object ServerHostUrls {
    @JvmStatic
    fun dnsUnionUrl(): String = "/v2/dnUnion"
}
