package com.heytap.ipswitcher

import com.heytap.common.component.ConnectionHealth
import com.heytap.common.component.HealthStrategy
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * IPv4/IPv6 切换：记录连接结果，给出重试次数
 */
class IPSwitcher : ConnectionHealth, HealthStrategy {
    class Mark(val host: String, val port: Int, val ip: String, val success: Boolean, val message: String?)

    private val marks = CopyOnWriteArrayList<Mark>()
    private val retryTimes = ConcurrentHashMap<String, Int>()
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
        private val switcher by lazy { IPSwitcher() }

        fun getInstance(): IPSwitcher = switcher
    }

    fun init(cloudConfig: CloudConfig, center: HeyCenter, productId: String) {
        this.cloudConfig = cloudConfig
        this.productId = productId
        attach(center)
    }

    fun attach(center: HeyCenter) {
        center.regComponent(ConnectionHealth::class.java, this)
        center.regComponent(HealthStrategy::class.java, this)
    }

    fun marks(): List<Mark> = marks

    fun setMaxRetryTimes(host: String, times: Int) {
        retryTimes[host] = times
    }

    fun retryResponses(host: String): Int = retryResponses[host] ?: 0

    override fun markConnection(host: String, port: Int, ip: String, success: Boolean, message: String?) {
        marks.add(Mark(host, port, ip, success, message))
    }

    override fun maxRetryTimes(host: String): Int = retryTimes[host] ?: 0

    override fun onRetryResponse(host: String) {
        retryResponses.merge(host, 1, Int::plus)
    }

    override fun isEnabled(): Boolean = enabled
}
