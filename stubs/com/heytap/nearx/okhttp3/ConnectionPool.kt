// Stand-in for the HTTP client these interceptors plug into: the pooled connections by address.
package com.heytap.nearx.okhttp3

class ConnectionPool {
    private val connections = mutableMapOf<Address, Int>()

    @Synchronized
    fun put(address: Address) {
        connections[address] = connectionCount(address) + 1
    }

    @Synchronized
    fun connectionCount(address: Address): Int = connections[address] ?: 0

    @Synchronized
    fun evict(address: Address) {
        connections.remove(address)
    }
}
