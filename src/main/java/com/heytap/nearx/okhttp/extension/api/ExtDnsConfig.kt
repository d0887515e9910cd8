package com.heytap.nearx.okhttp.extension.api

/**
 * Whether DNS lookups outside HTTP DNS go through the DNS manager as well.
 */
class ExtDnsConfig(private val enabled: Boolean = false) {
    fun enable() = enabled
}
