/*
 * One resolved address for a host, with its failure record. expire is fixed from ttl when the
 * object is built, so a ttl of 600 gives now plus 600,000 ms, and later changes to ttl don't move
 * it. A failure 10 minutes ago passes the default 30-minute recent-failure check.
 */
package okhttp3.httpdns

import com.heytap.baselib.database.annotation.DbField
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * 域名解析出的一个 IP；expire 是过期的时刻，默认由 ttl（秒）算出
 */
data class IpInfo(
    var host: String = "",
    var dnsType: Int = 0,
    var ttl: Long = 0,
    var carrier: String = "",
    var ip: String = "",
    var port: Int = 0,
    var weight: Int = 0,
    @field:DbField("dn_unit_set") var dnUnitSet: String? = null,
    var failCount: Int = 0,
    var failTime: Long = 0,
    var failMsg: String? = null,
    var expire: Long = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(ttl),
    @Transient var inetAddress: InetAddress? = null
) {
    /**
     * Strict comparison: at exactly expire the entry still counts as live.
     */
    fun isExpire(): Boolean = System.currentTimeMillis() > expire

    /**
     * True when the IP failed within the last [period] milliseconds.
     */
    fun isFailedRecently(period: Long = TimeUnit.MINUTES.toMillis(30)): Boolean =
        failCount > 0 && System.currentTimeMillis() - failTime < period
}
