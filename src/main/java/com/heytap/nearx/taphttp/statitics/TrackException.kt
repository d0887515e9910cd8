package com.heytap.nearx.taphttp.statitics

import android.content.Context
import android.util.Log

/**
 * Logs uncaught exceptions under the app code, then hands them to the handler that was there
 * before. Installed once.
 */
object TrackException {
    @Volatile
    private var installed = false

    @Synchronized
    fun initExceptionProcess(context: Context, appCode: String) {
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Log.e("TrackException", "${context.packageName} [$appCode] uncaught in ${thread.name}", e)
            previous?.uncaughtException(thread, e)
        }
    }
}
