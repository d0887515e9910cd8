package com.heytap.nearx.taphttp.statitics

/**
 * Whether network stats are kept, and the percentage of cloud config events that are reported.
 */
class StatConfig(val enable: Boolean = false, val sampleRatio: Int = 100)
