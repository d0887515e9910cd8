package com.heytap.nearx.tap

/**
 * 按 [bytesPerSecond] 限速，0 表示不限
 */
class SpeedLimiter {
    @Volatile
    var bytesPerSecond: Long = 0
    private var windowStart = System.nanoTime()
    private var windowBytes = 0L

    /**
     * Waits until [count] more bytes fit in the rate.
     */
    @Synchronized
    fun acquire(count: Int) {
        val rate = bytesPerSecond
        if (rate <= 0) {
            return
        }
        windowBytes += count
        val dueNanos = windowBytes * 1_000_000_000L / rate
        val waitNanos = dueNanos - (System.nanoTime() - windowStart)
        if (waitNanos > 0) {
            Thread.sleep(waitNanos / 1_000_000L, (waitNanos % 1_000_000L).toInt())
        }
        if (windowBytes >= rate) {
            windowStart = System.nanoTime()
            windowBytes = 0
        }
    }
}
