package com.heytap.nearx.cloudconfig

/**
 * The update server of each environment: system property cloudconfig.update.url.release or
 * cloudconfig.update.url.test, on this machine by default.
 */
enum class CloudEnv {
    RELEASE, TEST;

    fun updateUrl(): String =
        System.getProperty("cloudconfig.update.url.${name.lowercase()}", "http://127.0.0.1:8092/v1/checkUpdate")
}
