/*
 * Read-only carrier and device group strings for DNS requests.
 */
package com.heytap.common.iinterface

/**
 * 设备信息：运营商和设备分组
 */
interface IDeviceInfo {
    val carrier: String
    val adg: String
}
