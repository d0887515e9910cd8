/*
 * One shared Random; nextInt(bound) needs a positive bound and returns 0 to bound-1.
 */
package com.heytap.common.util

import java.util.Random

object RandomUtil {
    private val random = Random()

    @JvmStatic
    fun nextInt(bound: Int): Int = random.nextInt(bound)
}
