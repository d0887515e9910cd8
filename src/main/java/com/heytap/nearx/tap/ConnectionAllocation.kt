/*
 * Holds the route a call currently occupies: acquire replaces it, clearConnection empties it, and
 * nothing else changes it.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Route

/**
 * 一次调用占用的连接
 */
class ConnectionAllocation(val address: Address?) {
    var connection: Route? = null
        private set

    fun acquire(route: Route) {
        connection = route
    }

    fun clearConnection() {
        connection = null
    }
}
