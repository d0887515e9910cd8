/*
 * Maps the IPv6 config service class to the code in IPv6Config for cloud config lookups.
 */
package com.heytap.okhttp.extension

import com.heytap.ipswitcher.config.IPv6ConfigService
import com.heytap.nearx.cloudconfig.service.ServiceResolver
import com.heytap.nearx.okhttp.extension.api.IPv6Config

class Ipv6ServiceResolver internal constructor(private val ipv6Config: IPv6Config) : ServiceResolver {
    /**
     * Only an exact class match gets the code; every other class gets Pair("", -1).
     */
    override fun resolve(service: Class<*>): Pair<String, Int> =
        if (service == IPv6ConfigService::class.java) Pair(ipv6Config.ipv6ConfigCode, -1) else Pair("", -1)
}
