/*
 * Collects DNS lookup failures in memory. reportDnsFail appends one DnsFail per call, duplicates
 * included, and dnsFails returns that same list rather than a copy, so readers see later reports.
 */
package com.heytap.nearx.taphttp.statitics

import android.content.SharedPreferences
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 网络统计
 */
class HttpStatHelper(private val center: HeyCenter, private val statConfig: StatConfig, private val sp: SharedPreferences) {
    companion object {
        /** The app code that network stats and tracked exceptions are filed under. */
        const val APP_CODE = "20214"
    }

    class DnsFail(val scheme: String, val host: String, val region: String, val adg: String, val aug: String, val msg: String)

    /**
     * Copy-on-write, so a reader iterating while another thread reports walks a fixed snapshot.
     */
    private val dnsFails = CopyOnWriteArrayList<DnsFail>()

    fun dnsFails(): List<DnsFail> = dnsFails

    fun reportDnsFail(scheme: String, host: String, region: String, adg: String, aug: String, msg: String) {
        dnsFails.add(DnsFail(scheme, host, region, adg, aug, msg))
    }
}
