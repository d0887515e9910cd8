/*
 * Sends one GET to the DNS server for a ServerHostRequest and turns the outcome, success or
 * failure, into the request's typed result.
 */
package com.heytap.httpdns.serverHost

import com.heytap.common.Logger
import com.heytap.httpdns.config.DnsEnv
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 以 HTTP GET 请求 DNS 服务
 */
class ServerHostClient(private val dnsEnv: DnsEnv, private val logger: Logger?) {

    fun <T> request(request: ServerHostRequest<T>): T? {
        // Keys and values are URL-encoded as UTF-8 in insertion order, so a=1 and b="x y" give
        // "a=1&b=x+y"; the "?" is added even when there are no params.
        val query = request.params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val response = try {
            val conn = URL(dnsEnv.serverUrl + request.url + "?" + query).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            try {
                val code = conn.responseCode
                val ok = code in 200..299
                // A non-2xx body comes from the error stream, which may be absent and then gives a
                // null body.
                val body = (if (ok) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }
                ServerHostResponse(ok, body, if (ok) null else "http code $code")
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            logger?.w("ServerHostClient", "request ${request.url} failed", e)
            ServerHostResponse(false, null, e.toString())
        }
        // The parser runs on failures too, and a result its validator rejects comes back as null.
        val result = request.parser(response)
        return if (request.validator(result)) result else null
    }

    companion object {
        private const val TIMEOUT_MS = 5000
    }
}
