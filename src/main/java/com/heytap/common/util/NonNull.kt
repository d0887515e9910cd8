package com.heytap.common.util

/** The call form of [String.toNonNullString]. */
fun toNonNullString(value: String?): String = value.toNonNullString()
