/*
 * Checks the network probe helpers against Robolectric shadows: type codes and names from a
 * NetworkInfo plus TelephonyManager, RSSI levels, ping and traceroute, ShellExecutor output
 * capture, and preference names per process. Each test configures shadows such as permissions,
 * telephony values or running processes before calling the static helper.
 */
package com.heytap.nearx.http.detector.probe

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Process
import android.telephony.TelephonyManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The connected flag follows the detailed state, so a DISCONNECTED info also reports not
     * connected.
     */
    private fun network(type: Int, state: NetworkInfo.DetailedState): NetworkInfo =
        ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED)

    @Test
    fun networkTypeCodeAndName() {
        // The phone-state permission is granted so the helpers can read network type and operator
        // name from the telephony manager.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val tel = NetworkUtils.getTelephonyManager(app)!!
        shadowOf(tel).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        shadowOf(tel).setSimOperatorName("Carrier")
        val wifi = network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED)
        val lte = network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED)
        val off = network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED)
        assertEquals(181, NetworkUtils.getNetworkTypeCode(wifi, tel))
        assertEquals("wifi", NetworkUtils.getNetworkTypeName(wifi, tel))
        assertEquals(134, NetworkUtils.getNetworkTypeCode(lte, tel))
        assertEquals("Carrier", NetworkUtils.getNetworkTypeName(lte, tel))
        // A disconnected info, a null info and a null telephony manager each take their own
        // fallback path, with distinct codes and names.
        assertEquals(-11, NetworkUtils.getNetworkTypeCode(off, tel))
        assertEquals("unavailable", NetworkUtils.getNetworkTypeName(null, tel))
        assertEquals(0, NetworkUtils.getNetworkTypeCode(lte, null))
        assertEquals("unknown", NetworkUtils.getNetworkTypeName(lte, null))
    }

    @Test
    fun rssiLevels() {
        // An RSSI of -1 is not treated as a strong signal and maps to -1; the real readings rise
        // from level 0 at -100 to level 4 at -55.
        assertEquals(-1, NetworkUtils.rssiToLevel(-1))
        assertEquals(0, NetworkUtils.rssiToLevel(-100))
        assertEquals(2, NetworkUtils.rssiToLevel(-70))
        assertEquals(4, NetworkUtils.rssiToLevel(-55))
    }

    @Test
    fun pingAndTraceRoute() {
        val locale = Locale.getDefault()
        // A locale with Arabic digits is set so any locale-dependent number formatting would break
        // the ASCII patterns below. It is restored in finally.
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"))
        try {
            val ping = NetworkUtils.pingHost("127.0.0.1")
            assertEquals(0, ping.code)
            assertTrue(ping.successMsg, ping.successMsg.contains("from 127.0.0.1: icmp_seq=1"))
            val route = NetworkUtils.traceRoute("127.0.0.1")
            // A loopback traceroute yields exactly one hop in the form "1:ip:time ms ".
            assertTrue(route, Regex("1:127\\.0\\.0\\.1:[0-9.]+ ms ").matches(route))
        } finally {
            Locale.setDefault(locale)
        }
        // An empty command fails with code -1. The two 100000-byte commands show that stdout and
        // stderr are each captured in full and separately.
        assertEquals(-1, ShellExecutor.execute("").code)
        assertEquals(100000, ShellExecutor.execute("head -c 100000 /dev/zero").successMsg.length)
        assertEquals(100000, ShellExecutor.execute("dd if=/dev/zero bs=100000 count=1 status=none of=/dev/stderr").errorMsg.length)
    }

    @Test
    fun prefNamePerProcess() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        fun process(name: String) = ActivityManager.RunningAppProcessInfo().apply {
            processName = name
            // The pid must be this process's own so the helper can find the current process in the
            // shadow list.
            pid = Process.myPid()
        }
        shadowOf(am).setProcesses(listOf(process("pkg")))
        // The part of the process name after the package becomes the suffix, with colons turned
        // into underscores; the main process gets no suffix.
        assertEquals("pref_tap_detector1_", TapPrefs.getPrefName(app, "1"))
        shadowOf(am).setProcesses(listOf(process("pkg:remote:x")))
        assertEquals("pref_tap_detector1_remote_x", TapPrefs.getPrefName(app, "1"))
    }
}
