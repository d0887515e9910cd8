/*
 * Starts the HttpDnsManager on whichever thread or executor runs this task.
 */
package com.heytap.okhttp.extension

import com.heytap.httpdns.HttpDnsManager

internal class DnsInitTask(private val httpDnsManager: HttpDnsManager) : Runnable {
    override fun run() = httpDnsManager.start()
}
