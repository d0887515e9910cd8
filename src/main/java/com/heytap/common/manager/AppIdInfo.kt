package com.heytap.common.manager

import android.content.Context
import com.heytap.common.Logger

/**
 * Names the app's network preferences and DNS database after its app id ("default" when none).
 */
class AppIdInfo(private val context: Context, private val logger: Logger, appId: String) {
    private val name = appId.ifEmpty { "default" }

    fun spName() = "heytap_net_$name"

    fun dbName() = name
}
