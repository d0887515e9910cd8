package com.heytap.common.iinterface

/**
 * The app's callback for failures it wants to hear about.
 */
interface IUnexpectedCallback {
    fun onUnexpectedException(url: String, e: Throwable)
}
