/*
 * Maps service classes to resolvers and caches each class's resolved string and number pair.
 * register records a resolver per class, and the first registration wins. resolve returns a cached
 * pair when present; otherwise it asks the registered resolver, or the default one, and stores the
 * result.
 */
package com.heytap.nearx.cloudconfig.service

import java.util.concurrent.ConcurrentHashMap

internal class ServiceRegistry : ServiceResolver {
    override fun resolve(service: Class<*>): Pair<String, Int> {
        return if (resolvedServices.containsKey(service)) {
            resolvedServices[service]!!
        } else {
            val serviceResolver = serviceFactories[service] ?: ServiceResolver.default()
            val result: Pair<String, Int> = serviceResolver.resolve(service)
            resolvedServices[service] = result
            result
        }
    }

    fun register(resolver: ServiceResolver?, vararg clazz: Class<*>) {
        clazz.map {
            // Classes that are already registered are skipped, so a later register call never
            // replaces an earlier resolver. A null resolver stores the default resolver instead.
            if (!serviceFactories.containsKey(it)) {
                it
            } else {
                null
            }
        }.filterNotNull().forEach {
            serviceFactories[it] = resolver ?: ServiceResolver.default()
        }
    }

    private val serviceFactories = mutableMapOf<Class<*>, ServiceResolver>()
    private val resolvedServices = ConcurrentHashMap<Class<*>, Pair<String, Int>>()
}
