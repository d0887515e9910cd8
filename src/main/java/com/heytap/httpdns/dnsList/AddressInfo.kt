/*
 * One host's DNS result for a type and carrier; ipList and latelyIp are not columns of its table.
 */
package com.heytap.httpdns.dnsList

import okhttp3.httpdns.IpInfo

/**
 * 一个域名在某运营商下的解析结果；IP 列表另存在 IpInfo 表
 */
class AddressInfo(
    var host: String = "",
    var dnsType: Int = 0,
    var carrier: String = ""
) {
    var ipList: MutableList<IpInfo> = mutableListOf()
    var latelyIp: IpInfo? = null
}
