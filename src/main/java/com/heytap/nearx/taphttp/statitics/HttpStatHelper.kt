package com.heytap.nearx.taphttp.statitics

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 网络统计
 */
class HttpStatHelper {
    class DnsFail(val scheme: String, val host: String, val region: String, val adg: String, val aug: String, val msg: String)

    private val dnsFails = CopyOnWriteArrayList<DnsFail>()

    fun dnsFails(): List<DnsFail> = dnsFails

    fun reportDnsFail(scheme: String, host: String, region: String, adg: String, aug: String, msg: String) {
        dnsFails.add(DnsFail(scheme, host, region, adg, aug, msg))
    }
}
