/*
 * A thread-safe running byte total: record adds to it and totalBytes reads it.
 */
package com.heytap.nearx.tap

import java.util.concurrent.atomic.AtomicLong

/**
 * 统计经过的字节数
 */
class SpeedMonitor {
    private val bytes = AtomicLong()

    fun record(count: Int) {
        bytes.addAndGet(count.toLong())
    }

    fun totalBytes(): Long = bytes.get()
}
