/*
 * Holds a swappable HeyCenter; the field is volatile, so an update on one thread shows in later
 * center() calls on others.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * 当前的网络中心，可随时更换
 */
class CenterSource {
    @Volatile
    private var current: HeyCenter? = null

    fun center(): HeyCenter? = current

    fun update(center: HeyCenter?) {
        current = center
    }
}
