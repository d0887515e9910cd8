package com.heytap.trace

/**
 * Whether calls are traced, and the cloud config code of the trace settings.
 */
class AppTraceConfig(private val enabled: Boolean = false, private val configCode: String = "") {
    fun isEnabled() = enabled

    fun configCode() = configCode
}
