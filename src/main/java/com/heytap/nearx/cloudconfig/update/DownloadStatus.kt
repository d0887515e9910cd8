/*
 * Tracks one config item's download. Tasks call recordError on failure or installed on success,
 * and toMap turns the outcome into stat fields. Only the first error is kept, so a later failure
 * does not replace the first cause.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.service.StateListener

/**
 * The outcome of one config's download: the first error recorded, or the path it was installed at.
 */
class DownloadStatus(private val configItem: UpdateConfigItem, private val stateListener: StateListener) {
    companion object {
        const val DOWNLOAD_FAILED = -4
    }

    private var error: Throwable? = null
    private var path: String? = null

    fun isSuccess() = error == null

    fun recordError(e: Throwable) {
        if (error == null) error = e
    }

    /**
     * Gives 0 on success and otherwise DOWNLOAD_FAILED (-4), whatever the error was.
     */
    fun errorCode() = if (error == null) 0 else DOWNLOAD_FAILED

    fun errorMessage() = error?.toString()

    fun installed(path: String) {
        this.path = path
        // The item's type, code and version must be set; if any is null, a NullPointerException is
        // thrown before the listener is told.
        stateListener.onStateChanged(configItem.type!!, configItem.config_code!!, configItem.version!!, path)
    }

    fun toMap(context: Context): Map<String, String> = mapOf(
        "package_name" to context.packageName,
        "config_code" to configItem.config_code.toString(),
        "config_version" to configItem.version.toString(),
        "success" to isSuccess().toString(),
        "path" to path.orEmpty(),
        "error" to errorMessage().orEmpty()
    )
}
