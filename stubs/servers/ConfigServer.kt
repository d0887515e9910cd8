// Stand-in for the config update server, on 127.0.0.1. GET <path>?body=<URL-safe Base64 of a gzipped
// CheckUpdateConfigRequest> answers with a gzipped CheckUpdateConfigResponse built from the table it
// is given (config code -> version, type, file): one item for each requested code that the table
// holds. GET /file/<code> serves the file. It keeps the requests it decodes.
package servers

import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class ConfigServer(port: Int, private val path: String, private val table: Map<String, Config>) : AutoCloseable {
    class Config(val version: Int, val type: Int, val file: ByteArray = ByteArray(0))

    /** The HTTP status of the check's answer; any other than 200 comes with no body. */
    @Volatile
    var status = 200

    /** Whether the answer gives the highest version of the table as the product's max version. */
    @Volatile
    var sendsMaxVersion = true

    val requests = CopyOnWriteArrayList<CheckUpdateConfigRequest>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext(path) { exchange ->
            val body = exchange.requestURI.rawQuery.orEmpty().split("&").first { it.startsWith("body=") }.removePrefix("body=")
            val request = CheckUpdateConfigRequest.ADAPTER.decode(
                GZIPInputStream(Base64.getUrlDecoder().decode(URLDecoder.decode(body, "UTF-8")).inputStream()).readBytes()
            )
            requests.add(request)
            val items = request.item_list.mapNotNull { item ->
                table[item.config_code]?.let {
                    UpdateConfigItem(item.config_code, it.type, it.version, "${url()}/file/${item.config_code}", md5(it.file))
                }
            }
            val maxVersion = if (sendsMaxVersion) table.values.maxOfOrNull { it.version } else null
            val answer = ByteArrayOutputStream().also { out ->
                GZIPOutputStream(out).use { it.write(CheckUpdateConfigResponse.ADAPTER.encode(CheckUpdateConfigResponse(200, items, maxVersion))) }
            }.toByteArray()
            reply(exchange, status, if (status == 200) answer else ByteArray(0))
        }
        createContext("/file/") { exchange ->
            val config = table[exchange.requestURI.path.removePrefix("/file/")]
            reply(exchange, if (config == null) 404 else 200, config?.file ?: ByteArray(0))
        }
        start()
    }

    /** The base URL; the update URL is this followed by the path. */
    fun url(): String = "http://127.0.0.1:${server.address.port}"

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
