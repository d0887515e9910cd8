/*
 * Kinds of DNS lookup with their stored numbers; HTTP is 1.
 */
package com.heytap.common.bean

enum class DnsType(val value: Int) {
    TYPE_HTTP(1)
}
