package com.heytap.nearx.okhttp.extension

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.iinterface.IUnexpectedCallback
import com.heytap.httpdns.config.DnsConfig
import com.heytap.httpdns.env.ApiEnv
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.okhttp.extension.api.ExtDnsConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.taphttp.statitics.StatConfig
import com.heytap.trace.AppTraceConfig
import java.util.concurrent.ExecutorService

/**
 * What HeyInitializer sets up: the app, its cloud config product, and which parts are on.
 */
data class HeyConfig(
    val context: Context?,
    val cloudProductId: String = "",
    val appId: String = "",
    val heyTapId: String? = null,
    val logLevel: LogLevel = LogLevel.LEVEL_WARNING,
    val logHook: ((LogLevel, String, String) -> Unit)? = null,
    val apiEnv: ApiEnv = ApiEnv.RELEASE,
    val cloudArea: String = "CN",
    val channelId: String = "",
    val builderNum: String = "",
    val iPv6Config: IPv6Config = IPv6Config(),
    val appTraceConfig: AppTraceConfig = AppTraceConfig(),
    val statConfig: StatConfig = StatConfig(),
    val httpDnsConfig: DnsConfig = DnsConfig(),
    val extDnsConf: ExtDnsConfig = ExtDnsConfig(),
    val enableNetDetect: Boolean = false,
    val detectListener: DetectListener? = null,
    val threadPool: ExecutorService? = null,
    val defUserAgent: String? = null,
    val unexpectedCallback: IUnexpectedCallback? = null
)
