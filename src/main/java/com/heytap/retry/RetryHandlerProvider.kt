/*
 * Caches one RetryHandler per product id. Concurrent first calls may each build a handler, but
 * getOrPut's putIfAbsent keeps only one.
 */
package com.heytap.retry

import java.util.concurrent.ConcurrentHashMap

/**
 * One RetryHandler for each product.
 */
object RetryHandlerProvider {
    private val handlers = ConcurrentHashMap<String, RetryHandler>()

    fun get(productId: String): RetryHandler = handlers.getOrPut(productId) { RetryHandler(productId) }
}
