/*
 * Moves a download's temp file to the install path for its type and reports that path; it needs a
 * Result that holds a file.
 */
package com.heytap.nearx.cloudconfig.update.task

import com.heytap.nearx.cloudconfig.update.ConfigDirectory
import com.heytap.nearx.cloudconfig.update.DownloadStatus
import java.io.File

/**
 * Installs a downloaded file config (type 2) at its path.
 */
open class FileConfigTask(
    private val dirConfig: ConfigDirectory,
    private val downloadResult: NetSourceDownCloudTask.Result,
    private val downloadStatus: DownloadStatus,
    private val type: Int = 2
) {
    fun process() {
        val item = downloadResult.netConfigItem()
        val target = dirConfig.file(item.name, item.version, type)
        val temp = downloadResult.tempFile()!!
        target.parentFile?.mkdirs()
        // renameTo fails across file systems, so the bytes are then copied over any existing
        // target and the temp file is removed.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
        downloadStatus.installed(target.path)
    }
}
