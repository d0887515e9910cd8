package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.service.StateListener

/**
 * Download statuses, stat reports and errors of the update.
 */
class ConfigLogic(private val logger: Logger, private val stateListener: StateListener) {

    fun createDownloadStatus(configItem: UpdateConfigItem) = DownloadStatus(configItem, stateListener)

    fun report(context: Context, category: String, eventId: String, map: Map<String, String>) {
        logger.log("Stat", "$category/$eventId $map")
    }

    fun logError(message: String, e: Throwable) {
        logger.w("ConfigUpdate", message, e)
    }
}
