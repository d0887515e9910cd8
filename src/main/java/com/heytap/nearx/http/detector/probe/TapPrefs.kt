/*
 * Builds a preference-file name that differs per app process, taking the current process's name
 * from ActivityManager's running-process list.
 */
package com.heytap.nearx.http.detector.probe

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object TapPrefs {

    /**
     * Returns the name of the entry whose pid equals this process's pid, or null when none is
     * listed or any call throws.
     */
    private fun getCurrentProcessName(context: Context): String? {
        try {
            val pid = Process.myPid()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val apps = activityManager.runningAppProcesses
            if (apps != null) {
                for (procInfo in apps) {
                    if (procInfo.pid == pid) {
                        return procInfo.processName
                    }
                }
            }
        } catch (t: Throwable) {
        }
        return null
    }

    fun getPrefName(context: Context, appIdSuffix: String): String {
        val processName = getCurrentProcessName(context)
        // The suffix is the text after the first colon, with any further colons turned into '_';
        // for example, 'pkg:remote:sync' gives 'remote_sync'. A name with no colon (indexOf gives
        // -1) or a null name (0) gives an empty suffix, so the result then ends in '_'.
        val colonIndex = processName?.indexOf(":") ?: 0
        val suffix = if (!processName.isNullOrEmpty() && colonIndex > 0)
            processName.substring(colonIndex + 1).replace(":".toRegex(), "_")
        else
            ""
        return "pref_tap_detector${appIdSuffix}_$suffix"
    }

}
