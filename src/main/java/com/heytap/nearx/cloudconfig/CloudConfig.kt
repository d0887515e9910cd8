package com.heytap.nearx.cloudconfig

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.service.ConfigService
import com.heytap.nearx.cloudconfig.service.ServiceRegistry
import com.heytap.nearx.cloudconfig.service.ServiceResolver
import com.heytap.nearx.cloudconfig.service.StateListener
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps each config's trace and store. The services given to the builder are resolved to their
 * config codes through its registry.
 */
class CloudConfig private constructor(
    val context: Context,
    private val registry: ServiceRegistry,
    services: List<Class<*>>
) {
    private val traces = ConcurrentHashMap<String, ConfigTrace>()
    private val providers = ConcurrentHashMap<String, ConfigService<*>>()

    private val stateListener = object : StateListener {
        override fun onStateChanged(configId: String, state: Int, file: File) {
            getConfigTrace(configId).state = state
        }
    }

    /** The config codes of the registered services. */
    val configCodes: List<String> = services.map { registry.resolve(it) }.filter { it.first.isNotEmpty() }.map { (code, type) ->
        traces.getOrPut(code) { ConfigTrace(code, type, stateListener) }.configId
    }

    /** Whether configs are updated from the network. */
    fun isEnabled() = false

    /** Whether the first update check has finished. */
    fun isReady() = false

    /** A config that no service names is of unknown type. */
    fun getConfigTrace(id: String): ConfigTrace = traces.getOrPut(id) { ConfigTrace(id, -1, stateListener) }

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

        fun resolver(resolver: ServiceResolver, vararg clazz: Class<*>): Builder {
            registry.register(resolver, *clazz)
            services.addAll(clazz)
            return this
        }

        fun build(context: Context): CloudConfig = CloudConfig(context.applicationContext ?: context, registry, services)
    }
}
