/*
 * Process-wide singleton that pairs one SpeedMonitor with one SpeedLimiter, so callers that take
 * them from here share one byte count and one rate.
 */
package com.heytap.nearx.tap

/**
 * 全局的流量统计与限速
 */
class SpeedManager private constructor() {
    private val monitor = SpeedMonitor()
    private val limiter = SpeedLimiter()

    fun speedMonitor(): SpeedMonitor = monitor

    fun speedLimiter(): SpeedLimiter = limiter

    companion object {
        private val instance = SpeedManager()

        @JvmStatic
        fun getInstance(): SpeedManager = instance
    }
}
