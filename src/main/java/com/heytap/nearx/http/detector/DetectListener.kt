package com.heytap.nearx.http.detector

/**
 * The app's listener for the results of network detection.
 */
interface DetectListener {
    fun onDetectResult(result: String)
}
