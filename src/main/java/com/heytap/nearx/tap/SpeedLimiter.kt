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
        val now = System.nanoTime()
        // A window older than a second starts again, so an idle spell gives no burst.
        if (now - windowStart > 1_000_000_000L) {
            windowStart = now
            windowBytes = 0
        }
        windowBytes += count
        val waitNanos = windowBytes * 1_000_000_000L / rate - (now - windowStart)
        if (waitNanos > 0) {
            Thread.sleep(waitNanos / 1_000_000L, (waitNanos % 1_000_000L).toInt())
        }
    }
}
