/*
 * Per-request options and counters: each switch starts as NONE, the IP and retry code as null, and
 * the counters at zero.
 */
package com.heytap.common.bean

/**
 * 请求的附加信息，作为 tag 挂在请求上
 */
class RequestExtras {
    var followRedirects = TriState.NONE
    var followSslRedirects = TriState.NONE
    var retryOnConnectionFailure = TriState.NONE
    var ip: String? = null
    var retryCode: Int? = null
    val reconnectCounter = Counter()
    val ipRetryCounter = Counter()

    class Counter {
        var count = 0
    }
}
