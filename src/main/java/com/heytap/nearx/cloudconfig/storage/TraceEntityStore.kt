/*
 * Serves a type 2 config file from a shared ConfigTrace. report updates the trace's version and
 * path when the config id matches and ignores other ids. query returns the file only when the
 * trace state is ready and the path names an existing regular file.
 */
package com.heytap.nearx.cloudconfig.storage

import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.ConfigTypes
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.service.ConfigService
import java.io.File

/**
 * Store of file configs (type 2): a query gives the config file once it is ready.
 */
internal class TraceEntityStore(private val configTrace: ConfigTrace) : ConfigService<File>, ConfigStore {

    override fun query(queryParams: QueryParams): File? {
        val file = File(configTrace.configPath)
        return if (ConfigTypes.isReady(configTrace.state) && file.isFile) file else null
    }

    override fun report(configId: String, status: Int, path: String) {
        if (configTrace.configId == configId) {
            // The status argument is stored as the config's version.
            configTrace.configVersion = status
            configTrace.configPath = path
        }
    }
}
