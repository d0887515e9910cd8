/*
 * One callback that takes a Throwable; Observable implements it by logging.
 */
package com.heytap.nearx.cloudconfig.observable

interface ErrorHandler {
    fun onError(e: Throwable)
}
