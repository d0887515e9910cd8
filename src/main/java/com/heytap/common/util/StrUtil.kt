package com.heytap.common.util

object StrUtil {
    /** Trimmed and lower case; null gives "". */
    @JvmStatic
    fun normalize(value: String?): String = value?.trim()?.lowercase() ?: ""
}
