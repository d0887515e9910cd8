/*
 * An immutable request built through HttpRequestBuilder, whose setters return the builder so calls
 * chain. The defaults are an empty URL, no headers, connect and read timeouts of 0, and a write
 * timeout of -1.
 */
package com.heytap.nearx.net

/**
 * A GET request with its headers and timeouts in milliseconds (a write timeout below 0 is none).
 */
class HttpRequest private constructor(
    private val url: String,
    val headers: Map<String, String>,
    val connectTimeout: Int,
    val readTimeout: Int,
    val writeTimeout: Int
) {
    fun url() = url

    class HttpRequestBuilder {
        private var url = ""
        private val headers = LinkedHashMap<String, String>()
        private var connectTimeout = 0
        private var readTimeout = 0
        private var writeTimeout = -1

        fun url(url: String) = apply { this.url = url }

        /**
         * A repeated name replaces the earlier value, and the order of first insertion is kept.
         */
        fun header(name: String, value: String) = apply { headers[name] = value }

        fun timeout(connect: Int, read: Int, write: Int) = apply {
            connectTimeout = connect
            readTimeout = read
            writeTimeout = write
        }

        fun build() = HttpRequest(url, headers, connectTimeout, readTimeout, writeTimeout)
    }
}
