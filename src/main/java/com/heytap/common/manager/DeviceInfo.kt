package com.heytap.common.manager

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import com.heytap.common.Logger
import com.heytap.common.iinterface.IDeviceInfo
import kotlin.math.abs

/**
 * The device as DNS sees it: its carrier (the SIM's operator code, "" without one) and its group,
 * 0 to 99, fixed by its Android id.
 */
class DeviceInfo(private val context: Context, private val logger: Logger) : IDeviceInfo {
    override val carrier: String
        get() = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simOperator.orEmpty()

    override val adg: String by lazy {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        (abs(androidId.hashCode() % 100)).toString()
    }
}
