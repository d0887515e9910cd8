/*
 * Declares a service that reports a config's status and path, and a factory contract that builds
 * such a service from an application context and a ConfigTrace. The default factory switches only
 * on the trace's store type, so callers get one of three store classes through the same interface.
 */
package com.heytap.nearx.cloudconfig.service

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.storage.CoreEntityStore
import com.heytap.nearx.cloudconfig.storage.TapManifestStore
import com.heytap.nearx.cloudconfig.storage.TraceEntityStore

interface ConfigService<out T> {
    companion object {
        // Picks the store implementation from the trace's store type; unknown types fall back to type 1.
        val defaultFactory = object : ServiceFactory<Any> {
            override fun create(appContext: Context, configTrace: ConfigTrace): ConfigService<Any> {
                return when (configTrace.storeType()) {
                    1 -> CoreEntityStore(appContext, configTrace)
                    // Only the core store takes the application context; the trace and manifest
                    // stores are built from the trace alone.
                    2 -> TraceEntityStore(configTrace)
                    3 -> TapManifestStore(configTrace)
                    else -> CoreEntityStore(appContext, configTrace)
                }
            }
        }
    }

    fun report(configId: String, status: Int, path: String)

    interface ServiceFactory<T> {
        fun create(appContext: Context, configTrace: ConfigTrace): ConfigService<T>
    }

}
