/*
 * Runs a config-backed method call against its provider and adapts the result, either at once or
 * as a stream. The synchronous path queries and hands the list to the adapter. The rx path
 * registers this object as the status observer of configInfo; each status reaches invoke, and
 * invoke may call fireEvent. Each event re-runs queryEntities on the io scheduler. The fired flag
 * is shared by fireEvent and invoke so that later fired or failed statuses are ignored. setArgs
 * must be called before a query, so that the parameter handlers see the call's arguments.
 */
package com.heytap.nearx.cloudconfig.storage

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.service.EntityConverter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.QueryConverter
import com.heytap.nearx.cloudconfig.bean.ConfigTypes
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.ErrorHandler
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.Schedulers
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

class ObservableQuery<T>(
    internal val cloudConfig: CloudConfig,
    private val methodParams: MethodParams,
    private val entityConverter: EntityConverter<CoreEntity, T>
) : CallAdapter<T>, ErrorHandler, (Any?) -> Unit {
    /**
     * Read by position inside queryEntities; while null, every handler receives null.
     */
    private var args: Array<out Any>? = null

    fun setArgs(args: Array<out Any>): ObservableQuery<T> {
        this.args = args
        return this
    }

    internal val configInfo = cloudConfig.getConfigTrace(methodParams.id())

    /**
     * Set by the first fireEvent; from then on invoke only fires on success or matching statuses.
     */
    private val fired = AtomicBoolean(false)

    /**
     * Resolved once, when the object is built, from the config id and type; its concrete kind
     * picks the branch in queryEntities.
     */
    @Suppress("UNCHECKED_CAST")
    private val provider: EntityProvider<*> =
        CloudConfig.getProvider(cloudConfig, methodParams.id(), configInfo.type()) as EntityProvider<Any>


    @Suppress("UNCHECKED_CAST")
    override fun <R> adapt(rx: Boolean, entityType: Type, adapter: (List<T>?) -> R): R {
        return when {
            !rx -> {
                val entities = queryEntities(entityType)
                adapter(entities)
            }
            else -> {
                // Registers before subscribing, so that status changes arriving after this point
                // reach invoke.
                this.configInfo.observe(this)
                observable
                    .subscribeOn(Schedulers.io())
                    .subscribe {
                        val entities = queryEntities(entityType)
                        // A null result means the query failed with no body to fall back on, so it
                        // is reported through onError with the trace's message instead of reaching
                        // the adapter.
                        if (entities == null) {
                            onError(IllegalStateException(configInfo.message()))
                            null
                        } else {
                            adapter(entities)
                        }
                    } as R
            }
        }
    }

    override fun onError(e: Throwable) {
        observable.onError(e)
    }

    /**
     * Created on first use; the subscriber inspects the status at subscribe time, so an earlier
     * status can still trigger a first event.
     */
    private val observable: Observable<String> by lazy {
        Observable.create(ObservableProviderSubscriber(this))
    }

    override fun invoke(it: Any?) {
        val status = (it as Number).toInt()


        Logger.i(
            cloudConfig.context,
            "Observable",
            "do real invoke ..."
        )
        // Order matters: success or a matching status always fires, even after an earlier fire.
        // Only then do a disabled config or an earlier fire suppress the event. A fired status
        // fires only while cloudConfig is not ready.
        when {
            ConfigTypes.isSuccess(status) || configInfo.matches(status) -> {
                fireEvent("fireEvent when success " + status + "...")
            }
            !cloudConfig.isEnabled() || fired.get() -> {
                Logger.i(
                    cloudConfig.context,
                    "Observable",
                    "on invoke fired useless.. " + status
                )
            }
            ConfigTypes.isFired(status) && !cloudConfig.isReady() -> {
                fireEvent("fireEvent when no fired exist " + status + "...")
            }
            ConfigTypes.isFailed(status) -> {
                fireEvent("fireEvent when no fired failed " + status + "...")
            }
            else -> {
                Logger.i(
                    cloudConfig.context,
                    "Observable",
                    "on invoke miss.. " + status
                )
            }
        }
    }


    internal fun fireEvent(reason: String) {
        // The emitted value carries nothing, since the subscriber in adapt only re-queries. The
        // flag is set after emitting.
        observable.onNext("")
        fired.set(true)
        Logger.i(
            cloudConfig.context,
            "Observable",
            reason
        )
    }


    /**
     * Generate params for provider, then use this params to query entity
     * from provider
     *
     * @param returnType Method with return type
     * @return List<T> the entities that matching the provider config
     */
    @Suppress("UNCHECKED_CAST")
    internal fun queryEntities(returnType: Type): List<T>? {
        // Declared outside the try so that the catch can still return the request body as a
        // fallback.
        var body: Any? = null
        return try {
            val params = QueryParams(returnType)
            var index = 0
            // Each non-null handler takes the next argument in order; an args array shorter than
            // that throws, and the catch returns null.
            methodParams.parameterHandlers()?.forEach {
                it?.process(params, args?.get(index++))
            }

            // Lets the converter rekey the queries, for example from field names to column
            // indexes, before the provider sees them.
            if (!params.queries.isNullOrEmpty()
                && entityConverter is QueryConverter<*, *>
            ) {
                val map = (entityConverter as QueryConverter<Map<String, String>, Map<String, String>>)
                    .convertQuery(params.queries)
                params.queries.clear()
                params.queries.putAll(map as Map<out String, String>)
            }
            if (!params.headers.isNullOrEmpty()
                && entityConverter is QueryConverter<*, *>
            ) {
                val map = (entityConverter as QueryConverter<Map<String, String>, Map<String, String>>)
                    .convertQuery(params.headers)
                params.headers.clear()
                params.headers.putAll(map as Map<out String, String>)
            }
            body = params.body

            Logger.d(
                cloudConfig.context,
                "TAG: DataProvider",
                "ConfigID：${methodParams.id()} " +
                        "ConfigType：${configInfo.type()} " +
                        "provider：${provider.javaClass.name}"
            )

            // CoreEntityStore rows pass through the converter, and an empty result falls back to
            // the body. TapManifestStore and ConfigStore results are wrapped as lists, and any
            // other provider gives an empty list.
            when (provider) {
                is CoreEntityStore -> {
                    val entities = provider.query(params).map {
                        entityConverter.convert(
                            it
                        )!!
                    }
                    if (entities.isNotEmpty()) entities
                    else {
                        params.body?.toList()
                    }
                }
                is TapManifestStore -> {
                    val entity = provider.query(params)
                    entity?.toList()
                }
                is ConfigStore ->{
                    val config = provider.query(params)
                    config?.toList()
                }
                else -> emptyList()
            }
        } catch (e: Exception) {
            Logger.d(
                cloudConfig.context,
                "Query",
                "query entities failed , reason is " + e.toString())
            // Any failure, including a null from convert hitting !!, yields the body as a list, or
            // null if the body was never set.
            body?.toList()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Any.toList(): List<T> {
        // A List passes through as it is; any other value becomes a one-element list, with no
        // check of its element type.
        return if (this is List<*>) {
            this as List<T>
        } else {
            listOf(this) as List<T>
        }
    }
}
