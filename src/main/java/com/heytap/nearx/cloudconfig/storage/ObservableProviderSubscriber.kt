/*
 * Decides, when a consumer subscribes to a query's observable, whether to push an event at once
 * from the config's current status. With cloud config enabled, a fired or failed status fires;
 * when disabled, a success or failed status fires; anything else is only logged.
 */
package com.heytap.nearx.cloudconfig.storage

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.ConfigTypes
import com.heytap.nearx.cloudconfig.observable.ObservableOnSubscribe

class ObservableProviderSubscriber(private val query: ObservableQuery<*>) :
    ObservableOnSubscribe<String> {

    override fun subscribe(subscriber: (String) -> Unit) {
        val status = query.configInfo.status()
        when {
            query.cloudConfig.isEnabled() -> {
                if (ConfigTypes.isFired(status) || ConfigTypes.isFailed(status)) {
                    query.fireEvent("fireEvent when subscribe $status")
                }
            }
            ConfigTypes.isSuccess(status) || ConfigTypes.isFailed(status) -> {
                query.fireEvent("fireEvent when subscribe with result $status")
            }
            else -> {
                Logger.i(
                    query.cloudConfig.context,
                    "Observable",
                    "onSubscribe miss.. $status"
                )
            }
        }
    }
}
