package com.heytap.common.iinterface

import okhttp3.httpdns.IpInfo

/**
 * HTTP DNS as the centre offers it.
 */
interface IHttpDns {
    /** The usable IPs of host, for port when it is given. */
    fun lookup(host: String, port: Int? = null): List<IpInfo>
}
