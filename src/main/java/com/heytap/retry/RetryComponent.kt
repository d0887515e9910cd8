/*
 * A single-method contract from a host name to an Int count, implemented by RetryHandler.
 */
package com.heytap.retry

/**
 * 按域名给出的重试次数
 */
interface RetryComponent {
    fun retryTimes(host: String): Int
}
