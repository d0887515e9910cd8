/*
 * One switch that tells whether connection health tracking is on.
 */
package com.heytap.common.component

/**
 * 是否启用连接健康度统计
 */
interface HealthStrategy {
    fun isEnabled(): Boolean
}
