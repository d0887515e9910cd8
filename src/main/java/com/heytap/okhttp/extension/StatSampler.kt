package com.heytap.okhttp.extension

import android.util.Log
import com.heytap.nearx.taphttp.statitics.StatConfig

/**
 * Takes the cloud config events that were sampled, when stats are on. With no stats service here,
 * they go to the log.
 */
class StatSampler(private val statConfig: StatConfig) : (String, String, Map<String, String>) -> Unit {
    override fun invoke(category: String, eventId: String, values: Map<String, String>) {
        if (statConfig.enable) Log.i("Stat", "$category/$eventId $values")
    }
}
