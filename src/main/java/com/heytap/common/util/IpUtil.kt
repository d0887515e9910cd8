package com.heytap.common.util

object IpUtil {
    @JvmStatic
    fun isIpV4(ip: String): Boolean = ip.isIpV4Address()

    @JvmStatic
    fun isIpV6(ip: String): Boolean = ip.isIpV6Address()

    /** The four bytes of an IPv4 literal. */
    @JvmStatic
    fun ipToBytes(ip: String): ByteArray = ip.split(".").map { it.toInt().toByte() }.toByteArray()
}
