package com.heytap.nearx.cloudconfig.util

/**
 * The JDK's Base64, whose getUrlEncoder() the update check uses.
 */
typealias Base64Codec = java.util.Base64
