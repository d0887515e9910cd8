package com.heytap.nearx.cloudconfig.api

/**
 * Rewrites query keys before a store sees them.
 */
interface QueryConverter<in F, out T> {
    fun convertQuery(value: F?): T?
}
