package com.heytap.nearx.cloudconfig

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.CloudParams
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.ConfigTypes
import com.heytap.nearx.cloudconfig.condition.UpdateConditions
import com.heytap.nearx.cloudconfig.service.ConfigPathUtil
import com.heytap.nearx.cloudconfig.service.ConfigService
import com.heytap.nearx.cloudconfig.service.ServiceRegistry
import com.heytap.nearx.cloudconfig.service.ServiceResolver
import com.heytap.nearx.cloudconfig.service.StateListener
import com.heytap.nearx.cloudconfig.update.CheckUpdateClient
import com.heytap.nearx.cloudconfig.update.ConfigLogic
import com.heytap.nearx.cloudconfig.update.ConfigUpdateManager
import com.heytap.nearx.net.HttpClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps each config's trace and store. The services given to the builder are resolved to their
 * config codes through its registry; with a product id, those configs are loaded from the device,
 * and with an HTTP client as well, then checked for updates.
 */
class CloudConfig private constructor(
    val context: Context,
    private val registry: ServiceRegistry,
    services: List<Class<*>>,
    val productId: String,
    env: CloudEnv,
    httpClient: HttpClient?,
    private val logger: Logger,
    customParams: Map<String, String>,
    statSampler: ((String, String, Map<String, String>) -> Unit)?,
    sampleRatio: Int,
    private val configListener: ((String, Int) -> Unit)?
) {
    private val traces = ConcurrentHashMap<String, ConfigTrace>()
    private val providers = ConcurrentHashMap<String, ConfigService<*>>()
    private val dirConfig = if (productId.isNotBlank()) ConfigPathUtil(context, productId) else null

    /** Keeps each trace in step with what the update reports, and tells its store. */
    private val stateListener = object : StateListener {
        override fun onStateChanged(configId: String, state: Int, file: File) {
            getConfigTrace(configId).state = state
        }

        override fun onStateChanged(type: Int, configId: String, step: Int, error: Throwable) {
            logger.w("CloudConfig", "config $configId stopped at step $step", error)
            val trace = trace(type, configId)
            loadLocal(trace)
            trace.currentStep = step
            if (ConfigTypes.isPending(trace.state)) trace.state = ConfigTypes.STATE_INIT
        }

        override fun onStateChanged(type: Int, configId: String, version: Int) {
            trace(type, configId).apply {
                currentStep = version
                state = ConfigTypes.STATE_DOWNLOADING
            }
        }

        override fun onStateChanged(type: Int, configId: String, version: Int, path: String) {
            val trace = trace(type, configId)
            pointAt(trace, version, path)
            trace.currentStep = version
            if (version > 0) trace.state = ConfigTypes.STATE_UPDATED
            configListener?.invoke(configId, version)
        }

        override fun markDownloadFinished(configId: String) {
            updateManager?.markDownloadFinished(configId)
        }
    }

    /** The config codes of the registered services. */
    private val configCodes: List<String> = services.map { registry.resolve(it) }.filter { it.first.isNotEmpty() }.map { (code, type) ->
        traces.getOrPut(code) { ConfigTrace(code, type, stateListener) }.configId
    }.distinct()

    private val updateManager: ConfigUpdateManager? = if (dirConfig != null && httpClient != null) {
        val checkUpdateClient = CheckUpdateClient(httpClient, logger, env.updateUrl(), productId, UpdateConditions(context, customParams))
        val logic = ConfigLogic(logger, stateListener, statSampler, sampleRatio)
        ConfigUpdateManager(dirConfig, logger, stateListener, httpClient, checkUpdateClient, "", logic)
    } else {
        null
    }

    init {
        configCodes.forEach { loadLocal(getConfigTrace(it)) }
        checkUpdate()
    }

    /** Checks the registered configs for updates, off the calling thread. */
    fun checkUpdate() {
        updateManager?.updateConfigs(context, configCodes)
    }

    /** The max version of the product's configs on this device. */
    fun productVersion() = dirConfig?.localVersion() ?: 0

    /** Whether configs are updated from the network. */
    fun isEnabled() = updateManager != null

    /** Whether every registered config has finished its update check. */
    fun isReady() = configCodes.all { code ->
        getConfigTrace(code).let { it.currentStep != 0 && !ConfigTypes.isPending(it.state) }
    }

    /** The config code that a registered service resolves to, or "" when none does. */
    fun configCode(service: Class<*>) = registry.resolve(service).first

    /** A config that no service names is of unknown type. */
    fun getConfigTrace(id: String): ConfigTrace = traces.getOrPut(id) { ConfigTrace(id, -1, stateListener) }

    private fun trace(type: Int, configId: String) = getConfigTrace(configId).apply { if (type > 0) configType = type }

    /**
     * Points the trace at the installed version of its config, if there is one, and takes the type
     * of the folder it lies in. With updates off, that version is the config's final state.
     */
    private fun loadLocal(trace: ConfigTrace) {
        val dir = dirConfig ?: return
        val (version, type) = dir.installed(trace.configId)
        if (version > 0) {
            trace.configType = type
            pointAt(trace, version, ConfigPathUtil.configPath(dir, trace.configId, version, type))
            trace.state = if (isEnabled()) ConfigTypes.STATE_LOCAL else ConfigTypes.STATE_UPDATED
            configListener?.invoke(trace.configId, version)
        }
    }

    /** The trace, then its store, take the version and the path of its file. */
    private fun pointAt(trace: ConfigTrace, version: Int, path: String) {
        trace.configVersion = version
        trace.configPath = path
        getProvider(this, trace.configId, trace.type()).report(trace.configId, version, path)
    }

    companion object {
        /** Each config's store is built once, from its trace's store type. */
        fun getProvider(cloudConfig: CloudConfig, id: String, type: Int): ConfigService<*> =
            cloudConfig.providers.getOrPut(id) {
                ConfigService.defaultFactory.create(cloudConfig.context, cloudConfig.getConfigTrace(id))
            }
    }

    class Builder {
        private val registry = ServiceRegistry()
        private val services = mutableListOf<Class<*>>()
        private var productId = ""
        private var env = CloudEnv.RELEASE
        private var httpClient: HttpClient? = null
        private var cloudArea = ""
        private var logLevel = LogLevel.LEVEL_WARNING
        private var params: CloudParams? = null
        private var statSampler: ((String, String, Map<String, String>) -> Unit)? = null
        private var sampleRatio = 100
        private var listener: ((String, Int) -> Unit)? = null

        fun resolver(resolver: ServiceResolver, vararg clazz: Class<*>): Builder {
            registry.register(resolver, *clazz)
            services.addAll(clazz)
            return this
        }

        fun productId(productId: String) = apply { this.productId = productId }

        fun env(env: CloudEnv) = apply { this.env = env }

        fun httpClient(httpClient: HttpClient) = apply { this.httpClient = httpClient }

        /** The area is sent with each update check. */
        fun cloudArea(cloudArea: String) = apply { this.cloudArea = cloudArea }

        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }

        fun params(params: CloudParams) = apply { this.params = params }

        /** Takes sampleRatio percent of the update's stat events. */
        fun statSampler(statSampler: (String, String, Map<String, String>) -> Unit, sampleRatio: Int) = apply {
            this.statSampler = statSampler
            this.sampleRatio = sampleRatio
        }

        /** Hears the version of each config that comes into use. */
        fun listener(listener: (String, Int) -> Unit) = apply { this.listener = listener }

        fun build(context: Context): CloudConfig {
            val customParams = params?.toMap().orEmpty() + ("area" to cloudArea)
            return CloudConfig(
                context.applicationContext ?: context, registry, services, productId, env, httpClient, Logger(logLevel),
                customParams, statSampler, sampleRatio, listener
            )
        }
    }
}
