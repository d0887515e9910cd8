/*
 * A singleton that records connection results and gives per-host retry limits, registering itself
 * as both of those components of a HeyCenter. init must run before any limits load: it reads the
 * IPv6 config file once, and again each time the config trace changes, swapping in the whole map
 * at once. Marks and retry-response counts live in concurrent maps and are only added to or
 * overwritten.
 */
package com.heytap.ipswitcher

import com.heytap.common.component.ConnectionHealth
import com.heytap.common.component.HealthStrategy
import com.heytap.ipswitcher.config.IPv6ConfigService
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.storage.TraceEntityStore
import com.heytap.nearx.taphttp.core.HeyCenter
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * IPv4/IPv6 切换：记录连接结果，给出重试次数
 *
 * Keeps the latest result for each host and IP. The retry counts come from the IPv6 config, a file
 * of host=times lines, and follow each new version of it.
 */
class IPSwitcher : ConnectionHealth, HealthStrategy {
    class Mark(val host: String, val port: Int, val ip: String, val success: Boolean, val message: String?)

    /**
     * Keyed by host and IP, not port, so a newer result for the same pair replaces the older one.
     */
    private val marks = ConcurrentHashMap<Pair<String, String>, Mark>()
    @Volatile
    private var retryTimes = emptyMap<String, Int>()
    private val retryResponses = ConcurrentHashMap<String, Int>()

    @Volatile
    var enabled = true

    /** The cloud config of the product whose IPv6 settings apply. */
    @Volatile
    var cloudConfig: CloudConfig? = null
        private set
    @Volatile
    var productId = ""
        private set

    companion object {
        /**
         * Lazy with the default lock, so every caller gets the same instance.
         */
        private val switcher by lazy { IPSwitcher() }

        fun getInstance(): IPSwitcher = switcher
    }

    fun init(cloudConfig: CloudConfig, center: HeyCenter, productId: String) {
        this.cloudConfig = cloudConfig
        this.productId = productId
        // Registers before the first read, so until the file is read maxRetryTimes answers 0 for
        // every host.
        attach(center)
        val trace = cloudConfig.getConfigTrace(cloudConfig.configCode(IPv6ConfigService::class.java))
        val store = TraceEntityStore(trace)
        trace.observe { readRetryTimes(store) }
        readRetryTimes(store)
    }

    private fun readRetryTimes(store: TraceEntityStore) {
        // With no file, the current map stays.
        val file = store.query(QueryParams(File::class.java)) ?: return
        // Each line needs exactly one "=": " a.com = 3 " maps a.com to 3, while "a.com=x" and
        // "a=b=3" are skipped; a host listed twice keeps its last value.
        retryTimes = file.readLines().mapNotNull { line ->
            val (host, times) = line.split('=').takeIf { it.size == 2 } ?: return@mapNotNull null
            times.trim().toIntOrNull()?.let { host.trim() to it }
        }.toMap()
    }

    fun attach(center: HeyCenter) {
        center.regComponent(ConnectionHealth::class.java, this)
        center.regComponent(HealthStrategy::class.java, this)
    }

    fun marks(): Collection<Mark> = marks.values

    fun retryResponses(host: String): Int = retryResponses[host] ?: 0

    override fun markConnection(host: String, port: Int, ip: String, success: Boolean, message: String?) {
        marks[host to ip] = Mark(host, port, ip, success, message)
    }

    override fun maxRetryTimes(host: String): Int = retryTimes[host] ?: 0

    override fun onRetryResponse(host: String) {
        // Atomic increment, starting at 1 for a new host.
        retryResponses.merge(host, 1, Int::plus)
    }

    override fun isEnabled(): Boolean = enabled
}
