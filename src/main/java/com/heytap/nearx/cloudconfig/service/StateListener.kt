package com.heytap.nearx.cloudconfig.service

import java.io.File

/**
 * Receives the state changes of each config.
 */
interface StateListener {
    fun onStateChanged(configId: String, state: Int, file: File)

    /** A step below 0 that ended the config's update, with its cause. */
    fun onStateChanged(type: Int, configId: String, step: Int, error: Throwable)

    /** The download of a newer version starts. */
    fun onStateChanged(type: Int, configId: String, version: Int)

    /** A version is installed at path, or deleted when the version is -1. */
    fun onStateChanged(type: Int, configId: String, version: Int, path: String)

    /** A new check of the config begins. */
    fun markDownloadFinished(configId: String)
}
