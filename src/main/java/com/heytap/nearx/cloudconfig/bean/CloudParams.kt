package com.heytap.nearx.cloudconfig.bean

/**
 * The app's build as the update check reports it.
 */
class CloudParams(private val channelId: String, private val builderNum: String) {
    fun toMap() = mapOf("channel_id" to channelId, "builder_num" to builderNum)
}
