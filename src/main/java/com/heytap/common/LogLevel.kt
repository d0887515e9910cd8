/*
 * Severity order used by Logger; comparisons follow declaration order.
 */
package com.heytap.common

/**
 * 日志级别，由低到高
 */
enum class LogLevel {
    LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_NONE
}
