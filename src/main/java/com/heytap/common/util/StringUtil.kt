package com.heytap.common.util

object StringUtil {
    /** Trimmed; null gives "". */
    @JvmStatic
    fun format(value: String?): String = value?.trim() ?: ""
}
