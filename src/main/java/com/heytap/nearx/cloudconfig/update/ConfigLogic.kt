/*
 * Helper for an update run: it makes a DownloadStatus for each item, tied to the state listener,
 * and logs errors and every stat event, passing only a sample of the events to the optional
 * sampler.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.service.StateListener
import kotlin.random.Random

/**
 * Download statuses, stat reports and errors of the update.
 */
class ConfigLogic(
    private val logger: Logger,
    private val stateListener: StateListener,
    private val statSampler: ((String, String, Map<String, String>) -> Unit)? = null,
    private val sampleRatio: Int = 100
) {

    fun createDownloadStatus(configItem: UpdateConfigItem) = DownloadStatus(configItem, stateListener)

    fun report(context: Context, category: String, eventId: String, map: Map<String, String>) {
        logger.log("Stat", "$category/$eventId $map")
        // nextInt(100) gives 0..99, so sampleRatio is a percentage: 100 passes every event, 30
        // about 30 in 100, and 0 none.
        if (statSampler != null && Random.nextInt(100) < sampleRatio) statSampler.invoke(category, eventId, map)
    }

    fun logError(message: String, e: Throwable) {
        logger.w("ConfigUpdate", message, e)
    }
}
