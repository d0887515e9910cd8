package com.heytap.nearx.http.detector

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfig

/**
 * The network detector of a product, with the cloud config its detection settings come from.
 */
class NetworkDetector(val context: Context?, val productId: String, val cloudConfig: CloudConfig)
