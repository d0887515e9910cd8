package com.heytap.nearx.cloudconfig.service

/**
 * Gives a service class its config code and config type.
 */
interface ServiceResolver {
    fun resolve(service: Class<*>): Pair<String, Int>

    companion object {
        /** Knows no config: an empty code of unknown type. */
        fun default(): ServiceResolver = object : ServiceResolver {
            override fun resolve(service: Class<*>): Pair<String, Int> = Pair("", -1)
        }
    }
}
