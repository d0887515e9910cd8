/*
 * A switch that can be on, off or unset.
 */
package com.heytap.common.bean

/**
 * 三态开关，NONE 表示未设置，由客户端设置决定
 */
enum class TriState {
    TRUE, FALSE, NONE
}
