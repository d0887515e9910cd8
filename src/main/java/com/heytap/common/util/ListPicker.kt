package com.heytap.common.util

import okhttp3.httpdns.IpInfo

/**
 * 按权重随机挑选
 */
object ListPicker {
    /**
     * Each entry is picked with a chance of its weight over the total; null when no weight is
     * above zero.
     */
    @JvmStatic
    fun pick(list: List<IpInfo>): IpInfo? {
        val total = list.sumOf { maxOf(it.weight, 0) }
        if (total <= 0) {
            return null
        }
        var point = RandomUtil.nextInt(total)
        for (item in list) {
            point -= maxOf(item.weight, 0)
            if (point < 0) {
                return item
            }
        }
        return null
    }
}
