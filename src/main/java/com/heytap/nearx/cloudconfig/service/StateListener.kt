package com.heytap.nearx.cloudconfig.service

import java.io.File

/**
 * Receives the state changes of each config.
 */
interface StateListener {
    fun onStateChanged(configId: String, state: Int, file: File)
}
