package com.heytap.httpdns.config

import com.heytap.common.Logger
import com.heytap.common.iinterface.IDeviceInfo
import java.util.concurrent.ExecutorService

/**
 * DNS 逻辑用到的设备资源
 */
class DeviceResource(
    val logger: Logger,
    val deviceInfo: IDeviceInfo,
    val executor: ExecutorService
)
