package com.heytap.nearx.cloudconfig.bean

/**
 * A config's states. A status is its state, or the step code of its last failure (below 0).
 */
object ConfigTypes {
    const val STATE_INIT = 0
    /** The local config, if any, is loaded. */
    const val STATE_LOCAL = 1
    /** A newer version is being downloaded. */
    const val STATE_DOWNLOADING = 2
    /** A downloaded version is installed or, with updates off, the local config is loaded. */
    const val STATE_UPDATED = 3

    fun isReady(state: Int) = state == STATE_LOCAL || state == STATE_UPDATED

    fun isPending(state: Int) = state == STATE_DOWNLOADING

    fun isSuccess(status: Int) = status == STATE_UPDATED

    fun isFired(status: Int) = status == STATE_LOCAL

    fun isFailed(status: Int) = status < 0
}
