/*
 * Concurrent map from caller-built string keys to lists of entries.
 */
package com.heytap.httpdns

import java.util.concurrent.ConcurrentHashMap

/**
 * 内存缓存：键对应一组实体
 */
class MemoryCache<T> {
    val cacheStore = ConcurrentHashMap<String, List<T>>()
}
