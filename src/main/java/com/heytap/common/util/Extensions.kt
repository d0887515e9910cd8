/*
 * String helpers for null defaults and IP literal checks; the IPv6 check accepts only literals
 * that parse to 16 bytes.
 */
package com.heytap.common.util

private val IPV4 = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")
private val IPV6_CHARS = Regex("[0-9a-fA-F:.]+")

fun String?.toNonNullString(): String = this ?: ""

fun Int?.toNonNullInt(): Int = this ?: 0

fun String.isIpV4Address(): Boolean = IPV4.matches(this)

fun String.isIpV6Address(): Boolean = contains(':') && IPV6_CHARS.matches(this) && ipV6ConvertArray().size == 16

fun String.isValidIp(): Boolean = isIpV4Address() || isIpV6Address()

/**
 * The 16 bytes of an IPv6 literal, "::" expanded; an unreadable literal gives an empty array.
 */
fun String.ipV6ConvertArray(): ByteArray {
    val halves = split("::")
    if (halves.size > 2) return ByteArray(0)
    fun groups(part: String) = if (part.isEmpty()) emptyList() else part.split(":")
    val head = groups(halves[0])
    val tail = if (halves.size == 2) groups(halves[1]) else emptyList()
    // For "fe80::1" the head is [fe80] and the tail [1], so 6 zero words go between them; without
    // "::" exactly 8 groups are needed.
    val missing = 8 - head.size - tail.size
    if (missing < 0 || (halves.size == 1 && missing != 0)) return ByteArray(0)
    val words = head + List(missing) { "0" } + tail
    val bytes = ByteArray(16)
    words.forEachIndexed { index, word ->
        val value = word.takeIf { it.length in 1..4 }?.toIntOrNull(16) ?: return ByteArray(0)
        bytes[index * 2] = (value shr 8).toByte()
        bytes[index * 2 + 1] = value.toByte()
    }
    return bytes
}
