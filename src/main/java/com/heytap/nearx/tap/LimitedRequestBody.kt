/*
 * Wraps a request body so that each chunk written first waits on the limiter, then goes to the
 * sink and is counted by the monitor.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.RequestBody
import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * 写出时经过统计与限速的请求体
 */
class LimitedRequestBody(
    private val body: RequestBody,
    private val monitor: SpeedMonitor,
    private val limiter: SpeedLimiter
) : RequestBody() {
    override fun writeTo(sink: OutputStream) {
        body.writeTo(object : FilterOutputStream(sink) {
            // A single byte takes the same path as a one-byte chunk.
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                limiter.acquire(len)
                out.write(b, off, len)
                monitor.record(len)
            }
        })
    }
}
