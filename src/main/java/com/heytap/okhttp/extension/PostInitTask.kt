/*
 * Runs on the IO executor after createHeyCenter has returned. It builds the cloud config through
 * HeyInitializer.createCloudConfig and hands that config to each enabled feature: the IPv6
 * switcher, the app trace fetch manager, the network detector and the retry handler. The detector
 * and the retry handler are also registered on the center.
 */
package com.heytap.okhttp.extension

import com.heytap.common.Logger
import com.heytap.ipswitcher.IPSwitcher
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.http.detector.NetworkDetector
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.tap.AppTraceProvider
import com.heytap.nearx.tap.NetDetectorFactory
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.retry.RetryHandler
import com.heytap.retry.RetryHandlerProvider

internal class PostInitTask(
    private val config: HeyConfig,
    private val center: HeyCenter,
    private val ipSwitcher: IPSwitcher,
    private val logger: Logger
) : Runnable {

    override fun run() {
        // This is the same config object that createCloudConfig has already hooked into the
        // center's header handling.
        val serverConfig = HeyInitializer.createCloudConfig(center, config)
        if (config.iPv6Config.useIpv6Switcher) {
            ipSwitcher.init(serverConfig!!, center, config.cloudProductId)
        }
        if(config.appTraceConfig.isEnabled()) {
            val appTraceFetchManager =  AppTraceProvider.getFetchManager(config.cloudProductId, logger)
            appTraceFetchManager.init(serverConfig!!)
        }
        // net detect
        if (config.enableNetDetect) {
            val detector =  NetDetectorFactory.create(config.context, config.cloudProductId, serverConfig!!)
            center.regComponent(NetworkDetector::class.java, detector)
            // The listener is registered only together with a detector.
            if (config.detectListener != null) {
                center.regComponent(DetectListener::class.java, config.detectListener)
            }
        }
        if (config.cloudProductId.isNotBlank()) {
            val retryHandler =
                RetryHandlerProvider.get(config.cloudProductId)
            // Registered before init, so the handler is visible on the center before its config is
            // applied.
            center.regComponent(RetryHandler::class.java, retryHandler)
            retryHandler.init(serverConfig!!)
        }
    }

}
