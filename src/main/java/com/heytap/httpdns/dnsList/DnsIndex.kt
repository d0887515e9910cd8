/*
 * Host and optional port; as a data class, equal values make equal keys.
 */
package com.heytap.httpdns.dnsList

data class DnsIndex(val host: String, val port: Int? = null)
