/*
 * Maps the trace config service class to the code from AppTraceConfig for cloud config lookups.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.service.ServiceResolver
import com.heytap.nearx.okhttp.trace.AppTraceConfigService
import com.heytap.trace.AppTraceConfig

class AppTraceServiceResolver internal constructor(private val appTraceConfig: AppTraceConfig) : ServiceResolver {
    /**
     * Only an exact class match gets the code; every other class gets Pair("", -1).
     */
    override fun resolve(service: Class<*>): Pair<String, Int> =
        if (service == AppTraceConfigService::class.java) Pair(appTraceConfig.configCode(), -1) else Pair("", -1)
}
