// Stand-in for the HTTP client these interceptors plug into: one way to reach an address.
package com.heytap.nearx.okhttp3

import java.net.InetSocketAddress
import java.net.Proxy

data class Route(private val address: Address, private val proxy: Proxy, private val socketAddress: InetSocketAddress) {
    fun address(): Address = address

    fun proxy(): Proxy = proxy

    fun socketAddress(): InetSocketAddress = socketAddress
}
