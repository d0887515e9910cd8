/*
 * API environment names, paired with a region by EnvironmentVariant.
 */
package com.heytap.httpdns.env

enum class ApiEnv {
    RELEASE, DEV, TEST
}
