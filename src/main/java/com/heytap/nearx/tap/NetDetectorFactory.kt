/*
 * Makes a NetworkDetector from the context, product id and cloud config, passing them through
 * unchanged.
 */
package com.heytap.nearx.tap

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.http.detector.NetworkDetector

object NetDetectorFactory {
    fun create(context: Context?, productId: String, cloudConfig: CloudConfig) = NetworkDetector(context, productId, cloudConfig)
}
