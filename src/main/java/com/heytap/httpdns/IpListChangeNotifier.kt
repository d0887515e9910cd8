/*
 * A process-wide list of listeners; notifyChange calls each one on the caller's thread, in the
 * order they were added, with the host and the IP strings.
 */
package com.heytap.httpdns

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 通知域名的 IP 列表变了，以便淘汰旧连接
 */
object IpListChangeNotifier {
    private val listeners = CopyOnWriteArrayList<(String, List<String>) -> Unit>()

    fun addListener(listener: (String, List<String>) -> Unit) {
        listeners.add(listener)
    }

    fun notifyChange(host: String, ips: List<String>) {
        listeners.forEach { it(host, ips) }
    }
}
