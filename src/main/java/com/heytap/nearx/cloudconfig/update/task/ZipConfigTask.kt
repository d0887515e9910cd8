/*
 * Unpacks a downloaded zip into the versioned folder for type 3, writing each file entry under
 * that folder and creating parent folders as needed. On any failure the folder is removed and the
 * error rethrown, and the temp zip is deleted in every case. The folder is reported as installed
 * only after a full unpack.
 */
package com.heytap.nearx.cloudconfig.update.task

import com.heytap.nearx.cloudconfig.service.ConfigPathUtil
import com.heytap.nearx.cloudconfig.update.DownloadStatus
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Unpacks a downloaded zip config (type 3) into its folder, where TapManifestStore lists it.
 */
class ZipConfigTask(
    private val dirConfig: ConfigPathUtil,
    private val downloadResult: NetSourceDownCloudTask.Result,
    private val downloadStatus: DownloadStatus
) {
    fun process() {
        val item = downloadResult.netConfigItem()
        val folder = File(ConfigPathUtil.configPath(dirConfig, item.name, item.version, 3))
        val temp = downloadResult.tempFile()!!
        folder.mkdirs()
        try {
            // Directory entries are skipped because each file's parent folders are made as it is
            // written.
            ZipInputStream(temp.inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                    File(folder, entry.name).apply { parentFile?.mkdirs() }.outputStream().use { zip.copyTo(it) }
                }
            }
        } catch (e: Exception) {
            // A half-unpacked folder would count as installed on the next start.
            folder.deleteRecursively()
            throw e
        } finally {
            temp.delete()
        }
        downloadStatus.installed(folder.path)
    }
}
