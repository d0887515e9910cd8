/*
 * Wraps a response body's stream so that each read returning bytes is counted and then throttled
 * by the limiter.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.ResponseBody
import java.io.FilterInputStream
import java.io.InputStream

/**
 * 读取时经过统计与限速的响应体
 */
class LimitedResponseBody(
    private val body: ResponseBody,
    private val monitor: SpeedMonitor,
    private val limiter: SpeedLimiter
) : ResponseBody() {
    override fun byteStream(): InputStream = object : FilterInputStream(body.byteStream()) {
        override fun read(): Int {
            val one = ByteArray(1)
            // Routed through the array read so single-byte reads are counted too; the mask turns
            // the signed byte into 0..255.
            return if (read(one, 0, 1) == -1) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val count = super.read(b, off, len)
            if (count > 0) {
                monitor.record(count)
                limiter.acquire(count)
            }
            return count
        }
    }
}
