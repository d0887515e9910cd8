/*
 * Records connection outcomes by host, port and IP, and gives retry limits per host.
 */
package com.heytap.common.component

/**
 * 连接健康度
 */
interface ConnectionHealth {
    fun markConnection(host: String, port: Int, ip: String, success: Boolean, message: String?)

    fun maxRetryTimes(host: String): Int

    fun onRetryResponse(host: String)
}
