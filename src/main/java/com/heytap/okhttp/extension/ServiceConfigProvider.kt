/*
 * Resolves a cloud config service class to its config code: the IPv6 code for IPv6ConfigService
 * and the trace code for AppTraceConfigService, paired with -1.
 */
package com.heytap.okhttp.extension

import com.heytap.ipswitcher.config.IPv6ConfigService
import com.heytap.nearx.cloudconfig.service.ServiceResolver
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.trace.AppTraceConfigService
import com.heytap.trace.AppTraceConfig

class ServiceConfigProvider internal constructor(
    private val ipv6Config : IPv6Config,
    private val appTraceConfig : AppTraceConfig
) : ServiceResolver {

    override fun resolve(service: Class<*>): Pair<String, Int> {
        if (service == IPv6ConfigService::class.java) {
            return Pair(ipv6Config.ipv6ConfigCode, -1)
        }else if(service == AppTraceConfigService::class.java){
            return Pair(appTraceConfig.configCode(), -1)
        }
        // Any other class gets an empty code with -1.
        return Pair("", -1)
    }


}
