package com.heytap.httpdns.config

/**
 * DNS 服务所在：区域和服务器地址。地址取系统属性 httpdns.server.url，默认本机 8091 端口
 */
open class DnsEnv(
    val region: String,
    val serverUrl: String = System.getProperty("httpdns.server.url", "http://127.0.0.1:8091")
)
