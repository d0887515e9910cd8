/*
 * Collects network diagnostics on Android: the connection type as a packed code and a display
 * name, roaming state, cell and wifi signal strength, the first usable local IPv4 address, DNS
 * servers, HTTP proxy properties, and ping and hop-by-hop route text. The system-service getters
 * supply the ConnectivityManager, TelephonyManager and WifiManager that the readers take as
 * arguments, and the active NetworkInfo feeds the type, name and roaming readers. Probing builds
 * /system/bin/ping command lines and runs them through ShellExecutor, judging each PingResult by
 * its code and stderr. Many readers catch every Throwable and return a default such as -1, 0 or an
 * empty string.
 */
package com.heytap.nearx.http.detector.probe

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT
import android.telephony.TelephonyManager.NETWORK_TYPE_CDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_EDGE
import android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B
import android.telephony.TelephonyManager.NETWORK_TYPE_GPRS
import android.telephony.TelephonyManager.NETWORK_TYPE_GSM
import android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP
import android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA
import android.telephony.TelephonyManager.NETWORK_TYPE_IDEN
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_NR
import android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_UMTS
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import java.util.regex.Pattern

/**
 * The annotation only silences lint about permission checks; it grants nothing at runtime.
 */
@SuppressLint("MissingPermission")
object NetworkUtils {

    /**
     * Number of packets pingHost sends.
     */
    private const val REQUEST_COUNT = 2
    /**
     * Seconds pingHost lets ping run before it exits.
     */
    private const val DEADLINE_IN_SEC = 2
    /**
     * traceRoute probes TTL values 1 through MAX_TTL - 1, so at most 29 hops.
     */
    private const val MAX_TTL = 30

    fun getConnectivityManager(context: Context): ConnectivityManager? {
        return context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    fun getActiveNetworkInfo(cm: ConnectivityManager?): NetworkInfo? {
        return cm?.activeNetworkInfo
    }

    /**
     * Packs two values into one Int as type * 10 + descType. The type is -1 when offline, 18 for
     * wifi, the TelephonyManager network type for mobile, and 0 otherwise. The descType is -1 for
     * none, 1 for wifi, 2 for GPRS/EDGE/CDMA-family types, 3 for UMTS/EVDO/HSPA-family types, 4
     * for LTE, 5 for NR, and 0 for unknown. For example, wifi gives 18 * 10 + 1 = 181, mobile LTE
     * (network type 13) gives 134, and no active network gives -11.
     */
    fun getNetworkTypeCode(active: NetworkInfo?, telMgr: TelephonyManager?): Int {
        val type = if (active != null) {
            try {
                if (!active.isAvailable || !active.isConnected) {
                    -1
                } else {
                    when (active.type) {
                        // 18 marks a wifi connection
                        ConnectivityManager.TYPE_WIFI -> 18
                        // A null TelephonyManager makes the type 0, which then maps to descType 0.
                        ConnectivityManager.TYPE_MOBILE -> telMgr?.networkType ?: 0
                        else -> 0
                    }
                }
            } catch (t: Throwable) {
                // Any error while reading the info yields 0, so the whole code becomes 0 (unknown)
                // rather than -11.
                0
            }
        } else {
            -1
        }
        val descType = when (type) {
            -1 -> -1
            18 -> 1
            NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA, NETWORK_TYPE_1xRTT, NETWORK_TYPE_GSM, NETWORK_TYPE_IDEN -> 2
            NETWORK_TYPE_UMTS, NETWORK_TYPE_EVDO_0, NETWORK_TYPE_HSDPA, NETWORK_TYPE_HSUPA, NETWORK_TYPE_HSPA,
            NETWORK_TYPE_EVDO_A, NETWORK_TYPE_EVDO_B, NETWORK_TYPE_EHRPD, NETWORK_TYPE_HSPAP, NETWORK_TYPE_TD_SCDMA -> 3
            NETWORK_TYPE_LTE, 19 -> 4
            NETWORK_TYPE_NR -> 5
            else -> 0
        }
        return type * 10 + descType
    }

    fun getNetworkTypeName(active: NetworkInfo?, telMgr: TelephonyManager?): String {
        return try {
            val code = getNetworkTypeCode(active, telMgr)
            // Kotlin's % keeps the sign, so -11 % 10 is -1 and selects unavailable, while 181 % 10
            // is 1 and selects wifi.
            val descType = code % 10
            // Any descType from 2 to 5 is reported as the SIM operator name, or as mobile when
            // there is no TelephonyManager.
            when {
                descType < 0 -> "unavailable"
                descType == 0 -> "unknown"
                descType == 1 -> "wifi"
                else -> telMgr?.simOperatorName ?: "mobile"
            }
        } catch (t: Throwable) {
            ""
        }
    }

    fun getTelephonyManager(context: Context): TelephonyManager? {
        return context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    fun isRoaming(active: NetworkInfo?): Boolean {
        return active?.isRoaming ?: false
    }

    /**
     * Walks every reported cell and overwrites dbm, level and asu for each recognized kind, so the
     * last recognized cell in the list wins. The result is dbm#level#asu, with -1 left in any
     * field that was never set. An error partway through keeps the values read so far.
     */
    fun getCellSignalInfo(telMgr: TelephonyManager?): String {
        var dbm = -1
        var level = -1
        var asu = -1
        try {
            val cellInfos = telMgr?.allCellInfo
            if (cellInfos != null) {
                for (item in cellInfos) {
                    when (item) {
                        is CellInfoGsm -> {
                            val ss = item.cellSignalStrength
                            dbm = ss.dbm
                            level = ss.level
                            asu = ss.asuLevel
                        }
                        is CellInfoCdma -> {
                            val ss = item.cellSignalStrength
                            dbm = ss.dbm
                            level = ss.level
                            asu = ss.asuLevel
                        }
                        is CellInfoLte -> {
                            val ss = item.cellSignalStrength
                            dbm = ss.dbm
                            level = ss.level
                            asu = ss.asuLevel
                        }
                        is CellInfoWcdma -> {
                            val ss = item.cellSignalStrength
                            dbm = ss.dbm
                            level = ss.level
                            asu = ss.asuLevel
                        }
                        is CellInfoTdscdma -> {
                            val ss = item.cellSignalStrength
                            dbm = ss.dbm
                            level = ss.level
                            asu = ss.asuLevel
                        }
                        is CellInfoNr -> {
                            val ss = item.cellSignalStrength
                            dbm = ss.dbm
                            level = ss.level
                            asu = ss.asuLevel
                        }
                    }
                }
            }
        } catch (t: Throwable) {
        }
        return "$dbm#$level#$asu"
    }

    fun getWifiManager(context: Context): WifiManager? {
        return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    /**
     * wifi的信号强度
     */
    fun getWifiRssi(wifiMgr: WifiManager?): Int {
        // Stays -1 when wifi is off or no connection info is returned, and rssiToLevel treats that
        // as no reading.
        var rssi = -1
        if (wifiMgr != null && wifiMgr.isWifiEnabled) {
            val wifiInfo = wifiMgr.connectionInfo
            if (wifiInfo != null) {
                rssi = wifiInfo.rssi
            }
        }
        return rssi
    }

    /**
     * Maps RSSI in dBm to a level from 0 to 4. The value -1 passes through unchanged, -100 or
     * lower gives 0, and -55 or higher gives 4. Between those, the linear scale is truncated: -70
     * gives 30 * 4 / 45 = 2.67, so 2, and -56 gives 3.91, so 3.
     */
    fun rssiToLevel(rssi: Int): Int {
        if (rssi == -1) {
            return -1
        }
        return when {
            rssi <= -100 -> 0
            rssi >= -55 -> 4
            else -> ((rssi + 100) * 4.0f / 45.0f).toInt()
        }
    }

    fun getLocalIpAddress(): String {
        var ip = ""
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            if (interfaces != null) {
                loop@ while (interfaces.hasMoreElements()) {
                    val netInterface = interfaces.nextElement()
                    val addresses = netInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val address = addresses.nextElement()
                        // The first IPv4 address that is neither loopback nor link-local wins, in
                        // enumeration order, and the labeled break leaves both loops at once. The
                        // result is an empty string if none is found or enumeration throws.
                        if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                            ip = address.hostAddress ?: ""
                            break@loop
                        }
                    }
                }
            }
        } catch (t: Throwable) {
        }
        return ip
    }

    /**
     * Gathers DNS servers from every network whose legacy type equals the active network's type,
     * so several networks of that type all contribute, and joins them with '#'. When nothing is
     * gathered (older SDK, null manager, no active network or no servers), it falls back to the
     * system properties.
     */
    fun getDnsServers(cm: ConnectivityManager?): String {
        val dnsList = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cm != null) {
            val active = cm.activeNetworkInfo
            if (active != null) {
                val networks = cm.allNetworks
                for (network in networks) {
                    val networkInfo = cm.getNetworkInfo(network) ?: continue
                    if (networkInfo.type != active.type) {
                        continue
                    }
                    val prop = cm.getLinkProperties(network) ?: continue
                    val dnsServers = prop.dnsServers
                    if (dnsServers != null) {
                        for (dnsServer in dnsServers) {
                            dnsList.add(dnsServer.hostAddress)
                        }
                    }
                }
            }
        }
        return if (dnsList.isEmpty()) {
            getSystemDnsServers()
        } else {
            dnsList.joinToString(separator = "#")
        }
    }

    /**
     * Always builds four '#'-separated slots, net.dns1 through net.dns4, whatever their values.
     */
    private fun getSystemDnsServers(): String {
        var dns = ""
        try {
            val dns1 = System.getProperty("net.dns1")
            val dns2 = System.getProperty("net.dns2")
            val dns3 = System.getProperty("net.dns3")
            val dns4 = System.getProperty("net.dns4")
            dns = dns1 + "#" + dns2 + "#" + dns3 + "#" + dns4
        } catch (t: Throwable) {
        }
        return dns
    }

    /**
     * 系统 http 代理的 host#port
     */
    fun getProxyInfo(): String {
        var proxy = ""
        try {
            // The result is host#port, built from the http.proxyHost and http.proxyPort system
            // properties.
            proxy = System.getProperty("http.proxyHost") + "#" + System.getProperty("http.proxyPort")
        } catch (t: Throwable) {
        }
        return proxy
    }

    /**
     * ping
     */
    fun pingHost(domain: String): PingResult {
        return runPing(domain, REQUEST_COUNT, DEADLINE_IN_SEC)
    }

    private fun runPing(domain: String, count: Int, deadline: Int): PingResult {
        // Locale.US keeps the %d values in ASCII digits whatever the device locale. The -c flag
        // sets the packet count and -w sets the deadline in seconds.
        val cmd = String.format(Locale.US, "/system/bin/ping -c %d -w %d %s", count, deadline, domain)
        return ShellExecutor.execute(cmd)
    }

    private fun isPingFailed(r: PingResult): Boolean {
        // A ping counts as failed when ShellExecutor kept its default code of -1 (a blank command
        // or an exception) or anything reached stderr. A nonzero exit code alone is not a failure
        // here.
        return r.code == -1 || r.errorMsg.isNotBlank()
    }

    /**
     * 域名的路由路径追踪
     */
    fun traceRoute(domain: String): String {
        // hopPattern captures the address between lowercase 'from ' and ': icmp_seq=1 ttl=', the
        // shape of an echo reply from the destination itself. timePattern captures the round-trip
        // value through 'ms', for example '12.3 ms'.
        val hopPattern = Pattern.compile("(?<=from ).*(?=: icmp_seq=1 ttl=)")
        val timePattern = Pattern.compile("(?<=time=).*?ms")
        val routes = StringBuilder()
        var index = 1
        var exit = false
        // Sends one ping per TTL starting at 1, each with count 1 and a 1-second deadline, and
        // appends entries shaped 'ttl:ip:time ' to routes. The loop ends when the destination
        // replies, output is empty, a ping fails (its stderr is appended), anything throws, or the
        // TTL reaches MAX_TTL.
        while (!exit && index < MAX_TTL) {
            try {
                val command = String.format(Locale.US, "/system/bin/ping -c 1 -w 1 -t %d %s", index, domain)
                val result = ShellExecutor.execute(command)
                if (isPingFailed(result)) {
                    routes.append(result.errorMsg) //产生错误退出
                    break
                }
                var msg = result.successMsg
                when {
                    // Capital 'From' together with 'icmp_seq=1' marks a router reporting at this
                    // TTL. The text is cut to the span between 'From' and 'icmp_seq=1'.
                    msg.contains("From") && msg.contains("icmp_seq=1") -> {
                        val fromIndex = msg.indexOf("From", 0)
                        msg = msg.substring(fromIndex)
                        val seqIndex = msg.indexOf("icmp_seq=1", 0)
                        msg = msg.substring(0, seqIndex)
                        // 利用括号获取路由ip
                        val routeIp = if (msg.contains("(") && msg.contains(")")) {
                            val start = msg.indexOf("(", 0) + 1
                            val end = msg.indexOf(")", 0)
                            msg.substring(start, end)
                        } else {
                            val start = msg.indexOf("From", 0) + "From ".length
                            val end = msg.indexOf(":", 0)
                            msg.substring(start, end)
                        }
                        // The hop is pinged directly to get a round-trip time for that entry, and
                        // '***' stands in when no time is found.
                        val routeResult = runPing(routeIp, 1, 1)
                        if (isPingFailed(routeResult)) {
                            routes.append(routeResult.errorMsg)
                            break
                        }
                        val timeMatcher = timePattern.matcher(routeResult.successMsg)
                        if (timeMatcher.find()) { //是否找到内容
                            val time = timeMatcher.group()
                            routes.append(index).append(":").append(routeIp).append(":").append(time).append(" ")
                        } else {
                            routes.append(index).append(":").append(routeIp).append(":").append("***").append(" ")
                        }
                    }
                    // Empty output ends the trace without adding an entry.
                    msg.isEmpty() -> {
                        exit = true
                        break
                    }
                    else -> {
                        val hopMatcher = hopPattern.matcher(msg)
                        // An echo reply means the destination answered at this TTL, so its entry
                        // is added (only when a time is found) and the trace stops.
                        if (hopMatcher.find()) {
                            val hopIp = hopMatcher.group()
                            val timeMatcher = timePattern.matcher(msg)
                            if (timeMatcher.find()) {
                                val time = timeMatcher.group()
                                routes.append(index).append(":").append(hopIp).append(":").append(time).append(" ")
                            }
                            //stop
                            exit = true
                            break
                        }
                        // Neither a hop nor the destination showed at this TTL. The escape makes
                        // the placeholder the literal text '$***' for both the address and the
                        // time.
                        routes.append(index).append(":").append("\$***").append(":").append("\$***").append(" ")
                    }
                }
            } catch (t: Throwable) {
                // Any exception, such as a substring call with no colon to end at, stops the trace
                // and returns what was collected.
                break
            }
            index++
        }
        return routes.toString()
    }
}
