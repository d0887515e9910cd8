// Stand-in for the HTTP client these interceptors plug into: the address a connection goes to.
package com.heytap.nearx.okhttp3

data class Address(private val url: HttpUrl) {
    fun url(): HttpUrl = url
}
