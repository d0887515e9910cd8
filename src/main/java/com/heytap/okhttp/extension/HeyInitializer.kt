/*
 * Builds and wires a HeyCenter from a HeyConfig and an OkHttpClient builder, then finishes setup
 * on a background executor. createHeyCenter registers global services and per-center components,
 * and puts a single trace interceptor on the builder. It also sets up HTTP DNS and the default
 * user agent, then submits DnsInitTask and PostInitTask to the IO executor. PostInitTask later
 * calls createCloudConfig. That call looks up the IRequestHandler service that createHeyCenter
 * registered beforehand, and it adds header interceptors to the center whenever a config is built.
 */
package com.heytap.okhttp.extension

import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.iinterface.IDeviceInfo
import com.heytap.common.iinterface.IHttpDns
import com.heytap.common.iinterface.IHttpHandler
import com.heytap.common.iinterface.IIdProvider
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.common.iinterface.IUnexpectedCallback
import com.heytap.common.iinterface.UserAgentHelper
import com.heytap.common.manager.AppIdInfo
import com.heytap.common.manager.DeviceInfo
import com.heytap.common.manager.IdProvider
import com.heytap.common.util.StringUtil
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.HttpDnsManager
import com.heytap.httpdns.env.ApiEnv
import com.heytap.httpdns.env.EnvironmentVariant
import com.heytap.ipswitcher.IPSwitcher
import com.heytap.ipswitcher.config.IPv6ConfigService
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.cloudconfig.bean.CloudParams
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.trace.AppTraceConfigService
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.AppTraceProvider
import com.heytap.nearx.tap.DefaultRequestHandler
import com.heytap.nearx.tap.TapRequestHandler
import com.heytap.nearx.tap.Version
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.TrackException
import com.heytap.trace.AppTrace
import java.util.concurrent.ExecutorService

object HeyInitializer {
    /**
     * Returns null when the product id is blank. Otherwise it builds a CloudConfig whose resolver
     * covers whichever of the IPv6 switcher and app trace are enabled, and hooks that config into
     * the center's request and response headers.
     */
    @JvmStatic
    fun createCloudConfig(center: HeyCenter, heyConfig: HeyConfig): CloudConfig? {
        val ipv6Config = heyConfig.iPv6Config
        val appTraceConfig = heyConfig.appTraceConfig
        val statConfig = heyConfig.statConfig
        val cloudEnv = heyConfig.apiEnv
        val productId = heyConfig.cloudProductId
        val cloudArea = heyConfig.cloudArea
        val logLevel = heyConfig.logLevel
        val channelId = heyConfig.channelId
        val builderNum = heyConfig.builderNum
        val context = center.context
        // A blank product id, meaning empty or whitespace only, skips all cloud config setup, so
        // nothing is registered on the center.
        val serviceConfig = if (productId.isNotBlank()) {
            // The handler comes from the class-level service registry, where createHeyCenter puts
            // a DefaultRequestHandler before scheduling the task that calls this.
            val handler = HeyCenter.getService(IRequestHandler::class.java)
            val cloudHttpClient = HttpClientAdapter(handler)
            // DEV and TEST both map to the cloud TEST environment, and every other ApiEnv maps to
            // RELEASE; stat sampling uses statConfig's sampleRatio.
            val configBuilder = CloudConfig.Builder()
                .cloudArea(cloudArea)
                .productId(productId)
                .env(if(cloudEnv == ApiEnv.DEV || cloudEnv ==  ApiEnv.TEST) CloudEnv.TEST else CloudEnv.RELEASE)
                .logLevel(logLevel)
                .params(
                    CloudParams(
                        channelId, builderNum
                    )
                )
                .statSampler(StatSampler(statConfig), statConfig.sampleRatio)
                .listener(ConfigListenerImpl(center))
                .httpClient(cloudHttpClient)
            // At most one resolver is set: the combined provider when both features are on,
            // otherwise a single-purpose resolver, otherwise none. The Class arguments list the
            // services that resolver answers for.
            if (ipv6Config.useIpv6Switcher && appTraceConfig.isEnabled()) {
                configBuilder.resolver(
                    ServiceConfigProvider(
                        ipv6Config,
                        appTraceConfig
                    ),
                    IPv6ConfigService::class.java,
                    AppTraceConfigService::class.java
                )
            } else if (ipv6Config.useIpv6Switcher) {
                configBuilder.resolver(
                    Ipv6ServiceResolver(
                        ipv6Config
                    ),
                    IPv6ConfigService::class.java
                )
            } else if (appTraceConfig.isEnabled()) {
                configBuilder.resolver(
                    AppTraceServiceResolver(
                        appTraceConfig
                    ),
                    AppTraceConfigService::class.java
                )
            }
            configBuilder.build(context)
        } else {
            null
        }
        // The header interceptor and handler are added only when a config exists, so a blank
        // product id leaves the center's header handling unchanged.
        if (serviceConfig != null) {
            center.apply {
                addResponseHeaderInterceptors(
                    ResponseHeaderInterceptorImpl(
                        serviceConfig,
                        center,
                        productId
                    )
                )
                addRequestHeaderHandle(
                    RequestHeaderHandlerImpl(
                        serviceConfig
                    )
                )
            }
        }
        return serviceConfig
    }

    /**
     * Returns null for a null config and throws for a config without a context. Components
     * registered by PostInitTask, such as the retry handler and network detector, appear on the
     * center only after that task runs on the pool.
     */
    @JvmStatic
    fun createHeyCenter(
        okHttpClientBuilder: OkHttpClient.Builder,
        config: HeyConfig?
    ): HeyCenter? {
        var component: HeyCenter? =  null
        if (config != null) {
            if (config.context != null) {
                val logLevel = config.logLevel
                // This one logger, with the optional hook, is passed to every component created
                // below.
                val log = Logger(logLevel).apply {
                    config.logHook?.let {
                        addHook(it)
                    }
                }
                component = HeyCenter(config.context, log)
                log.d("", "config is " + config.toString())
                TrackException.initExceptionProcess(
                    config.context,
                    HttpStatHelper.APP_CODE
                )
                // addService is called on the HeyCenter class itself, while regComponent below is
                // called on this center instance.
                HeyCenter.addService(IHttpHandler::class.java, TapRequestHandler())
                HeyCenter.addService(IRequestHandler::class.java, DefaultRequestHandler())
                HeyCenter.addService(
                    IDeviceInfo::class.java,
                    DeviceInfo(
                        config.context,
                        log
                    )
                )
                component.regComponent(
                    IIdProvider::class.java,
                    IdProvider(
                        config.context,
                        log,
                        StringUtil.format(config.heyTapId)
                    )
                )
                // AppIdInfo supplies the preferences file name and the DNS database name, both
                // derived with the app id.
                val appIdAdapter =
                    AppIdInfo(
                        config.context,
                        log,
                        config.appId
                    )
                // Mode 0 is Context.MODE_PRIVATE; the same preferences are shared by the stat
                // helper and the HTTP DNS manager.
                val sp: SharedPreferences = config.context.getSharedPreferences(appIdAdapter.spName(), 0)
                val dnsDao = HttpDnsDao.getInstance(
                    config.context, component.logger, appIdAdapter.dbName(), config.appId
                )
                if (config.statConfig.enable) {
                    component.regComponent(
                        HttpStatHelper::class.java, HttpStatHelper(
                            component, config.statConfig, sp
                        )
                    )
                }
                // A caller-supplied pool takes precedence; both the DNS init and the post-init
                // task run on whichever pool is chosen here.
                val ioExcPool: ExecutorService = config.threadPool ?: HeyCenter.ioExcPool
                val ipSwitcher = IPSwitcher.getInstance()
                // Only attaches here; IPSwitcher.init needs the cloud config, so it happens later
                // in PostInitTask.
                if (config.iPv6Config.useIpv6Switcher) {
                    ipSwitcher.attach(component)
                }
                // Stays null when app trace is disabled and is still passed to HttpDnsManager.
                var appTraceCallback: AppTrace? = null
                if(config.appTraceConfig.isEnabled()) {
                    appTraceCallback = AppTrace(
                        AppTraceProvider.getFetchManager(
                            config.cloudProductId,
                            log
                        )
                    )
                    // keep a single trace interceptor on the builder
                    okHttpClientBuilder.interceptors().apply {
                        // Removal goes through the iterator so the list can be changed while it is
                        // walked.
                        val iterator = iterator()
                        while (iterator.hasNext()) {
                            if (iterator.next() is AppTraceInterceptor) {
                                iterator.remove()
                            }
                        }
                    }
                    okHttpClientBuilder.addInterceptor(
                        AppTraceInterceptor(
                            log,
                            appTraceCallback
                        )
                    )
                }
                // The DNS manager is built when either the HTTP DNS config or the external DNS
                // config is enabled, using an environment variant of apiEnv and the configured
                // region.
                if(config.httpDnsConfig.enable() || config.extDnsConf.enable()) {
                    val httpDnsResolverProvider = EnvironmentVariant(config.apiEnv, config.httpDnsConfig.region())
                    val httpDnsManager = HttpDnsManager(
                        component,
                        httpDnsResolverProvider,
                        config.httpDnsConfig,
                        config.extDnsConf,
                        dnsDao,
                        sp,
                        appTraceCallback,
                        ioExcPool,
                    )
                    // Initialisation runs asynchronously, yet the manager is registered right
                    // after, so IHttpDns can be fetched before DnsInitTask has finished.
                    ioExcPool.execute(
                        DnsInitTask(httpDnsManager)
                    )
                    component.regComponent(IHttpDns::class.java, httpDnsManager)
                }
                // Submitted after the DNS task. On a multi-threaded pool the two tasks may run at
                // the same time.
                ioExcPool.execute(
                    PostInitTask(
                        config,
                        center = component,
                        ipSwitcher = ipSwitcher,
                        logger = log
                    )
                )
                // A null or empty default user agent falls back to Version.userAgent().
                if (!config.defUserAgent.isNullOrEmpty()) {
                    UserAgentHelper.setDefaultUserAgent(component, config.defUserAgent)
                } else {
                    UserAgentHelper.setDefaultUserAgent(
                        component,
                        Version.userAgent()
                    )
                }
                if(config.unexpectedCallback != null) {
                    component.regComponent(IUnexpectedCallback::class.java, config.unexpectedCallback)
                }
            } else {
                // Reached only when a config is given but its context is null.
                throw IllegalArgumentException("ensure you have set correct application Context !!")
            }
        }
        // Null only when no config was passed.
        return component
    }
}
