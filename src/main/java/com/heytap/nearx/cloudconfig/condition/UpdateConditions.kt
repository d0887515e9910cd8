/*
 * Gathers what an update check reports about the device and the app. conditionsFor reads the
 * build, carrier, locale, time zone and package info at each call, so nothing is cached and a
 * locale change shows on the next call. It packs them into a Conditions value with the region
 * passed in and the custom params fixed at construction.
 */
package com.heytap.nearx.cloudconfig.condition

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone

/**
 * What an update check says about the device and the app. The device id is not read: it goes out
 * empty.
 */
class UpdateConditions(private val context: Context, private val customParams: Map<String, String> = emptyMap()) {

    class Conditions(
        val model: String,
        val androidVersion: String,
        val region: Int,
        val carrier: String,
        val imei: String,
        val language: String,
        val sdkVersion: Int,
        val timezone: String,
        val brand: String,
        val appVersion: String,
        val versionCode: Int,
        val customParams: Map<String, String>
    )

    /**
     * The suppression covers the deprecated versionCode, which newer Android versions replace.
     */
    @Suppress("DEPRECATION")
    fun conditionsFor(region: Int): Conditions {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        /**
         * The as? cast yields null instead of failing, and the carrier name then goes out empty.
         */
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return Conditions(
            Build.MODEL ?: "", Build.VERSION.RELEASE ?: "", region, telephony?.networkOperatorName ?: "", "",
            Locale.getDefault().language, Build.VERSION.SDK_INT, TimeZone.getDefault().id, Build.BRAND ?: "",
            packageInfo.versionName ?: "", packageInfo.versionCode, customParams
        )
    }
}
