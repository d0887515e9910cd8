// Stand-in for the HTTP client these interceptors plug into: a URL's host and port.
package com.heytap.nearx.okhttp3

class HttpUrl(private val host: String, private val port: Int) {
    fun host(): String = host

    fun port(): Int = port

    override fun equals(other: Any?): Boolean = other is HttpUrl && other.host == host && other.port == port

    override fun hashCode(): Int = host.hashCode() * 31 + port

    override fun toString(): String = "http://$host:$port/"
}
