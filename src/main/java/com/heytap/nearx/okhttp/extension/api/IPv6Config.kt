package com.heytap.nearx.okhttp.extension.api

/**
 * Whether the IPv4/IPv6 switcher is on, and the cloud config code of its settings.
 */
class IPv6Config(val useIpv6Switcher: Boolean = false, val ipv6ConfigCode: String = "")
