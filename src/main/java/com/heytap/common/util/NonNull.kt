package com.heytap.common.util

fun toNonNullString(value: String?): String = value ?: ""
