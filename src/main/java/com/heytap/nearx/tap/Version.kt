/*
 * Gives a user agent such as TapHttp/1.0 (Linux; Android <release>; <model>).
 */
package com.heytap.nearx.tap

import android.os.Build

object Version {
    const val VERSION_NAME = "1.0"

    fun userAgent() = "TapHttp/$VERSION_NAME (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}
