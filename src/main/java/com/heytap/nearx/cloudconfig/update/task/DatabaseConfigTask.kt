package com.heytap.nearx.cloudconfig.update.task

import com.heytap.nearx.cloudconfig.update.ConfigDirectory
import com.heytap.nearx.cloudconfig.update.DownloadStatus

/**
 * Installs a downloaded SQLite config (type 1) in the databases folder, where CoreEntityStore
 * opens it.
 */
class DatabaseConfigTask(
    dirConfig: ConfigDirectory,
    downloadResult: NetSourceDownCloudTask.Result,
    downloadStatus: DownloadStatus
) : FileConfigTask(dirConfig, downloadResult, downloadStatus, 1)
