/*
 * Asks a remote update endpoint which config items need updating and sends the device's conditions
 * with the request. checkUpdate builds a SystemCondition from the conditions for the given region
 * and passes the request to requestUpdate. requestUpdate protobuf-encodes the request, gzips it,
 * Base64-encodes it with the URL alphabet and places it in a body query parameter. The reply is
 * gunzipped and decoded. An unsuccessful reply, a missing body, an I/O error or a timeout yields a
 * response that carries only the HTTP code, or -1, instead of an exception.
 */
package com.heytap.nearx.cloudconfig.update

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.SystemCondition
import com.heytap.nearx.cloudconfig.condition.UpdateConditions
import com.heytap.nearx.cloudconfig.util.Base64Codec
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest.HttpRequestBuilder
import com.heytap.nearx.net.HttpResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeoutException
import okio.GzipSink
import okio.GzipSource
import okio.buffer
import okio.sink
import okio.source

class CheckUpdateClient(
    private val client: HttpClient,
    private val logger: Logger,
    private val updateUrl: String,
    private val productId: String,
    private val matchConditions: UpdateConditions
) {
    companion object

    private fun requestUpdate(request: CheckUpdateConfigRequest): CheckUpdateConfigResponse {

        val encoder = Base64Codec.getUrlEncoder()
        val body = CheckUpdateConfigRequest.ADAPTER.encode(request)
        val byteArray = encoder.encode(gzip(body))
        val requestBody = String(byteArray, 0, byteArray.size)
        // If the URL already has a query string, the parameter is joined with &, so base?a=1
        // becomes base?a=1&body=...; otherwise a new query string is started with ?.
        val fullUrl = if (updateUrl.contains("?")) "$updateUrl&body=$requestBody" else
            "$updateUrl?body=$requestBody"
        val encryptRequest = HttpRequestBuilder()
            .url(fullUrl)
            .header("cloud_conf_product_id", request.product_id ?: "")
            .timeout(10000,
                10000, -1)
            .build()
        // Declared outside the try block so the fallback at the end can still report the status
        // code of a reply that failed.
        var response: HttpResponse? = null

        try {
            response = client.execute(encryptRequest)

            if (response.isSuccessful && response.body() != null) {
                // The response body is gzip-compressed protobuf
                val bufferedSource = GzipSource(ByteArrayInputStream(response.body()!!).source()).buffer()
                val decompressed = bufferedSource.readByteArray()
                bufferedSource.close()
                val result = CheckUpdateConfigResponse.ADAPTER.decode(decompressed)
                logger.info("CheckUpdateRequest", "url: ${encryptRequest.url()} \n request: $request \n response $result")
                return result

            } else {
                logRequest("url: ${encryptRequest.url()} , request: $request \n error response: code[${response.code()}], header[${response.headers()}],\n body:[${response.body()?.let { String(it) }}] ")
            }

        } catch (e: IOException) {
            logRequest("url: ${encryptRequest.url()} , request: $request \n error :$e ")
        } catch (e: TimeoutException) {
            logRequest("url: ${encryptRequest.url()} , request: $request \n error :$e  ")
        }
        // Reached after a non-successful reply, a successful reply with no body, or a caught
        // IOException or TimeoutException. The code is -1 when execute threw before a response was
        // assigned.
        return CheckUpdateConfigResponse(response?.code() ?: -1)
    }

    private fun log(message: Any, tag: String) {
        logger.warn(tag, message.toString())
    }

    private fun logRequest(message: Any) {
        log(message, "CheckUpdateRequest")
    }

    private fun gzip(data: ByteArray): ByteArray {
        // The output buffer starts at the input size, but the compressed result may end up smaller
        // or larger than that.
        val byteArrayOutputStream = ByteArrayOutputStream(data.size)
        try {
            val gzipSink = GzipSink(byteArrayOutputStream.sink())
            val buffer = gzipSink.buffer()
            try {
                buffer.write(data)
            } finally {
                // Closing the buffered sink flushes it and writes the gzip trailer, so the bytes
                // are read out only after this close.
                buffer.close()
            }
            return byteArrayOutputStream.toByteArray()
        } finally {
            byteArrayOutputStream.close()
        }
    }

    fun checkUpdate(items: List<CheckUpdateConfigItem>, region: Int): CheckUpdateConfigResponse {
        // The region selects which condition set is used. Its customParams are sent in the request
        // beside the SystemCondition built from the other fields.
        val conditions = matchConditions.conditionsFor(region)
        val currentCondition = SystemCondition(model = conditions.model,
            android_version = conditions.androidVersion,
            region = conditions.region,
            carrier = conditions.carrier,
            imei = conditions.imei,
            language = conditions.language,
            sdk_version = conditions.sdkVersion,
            timezone = conditions.timezone,
            brand = conditions.brand,
            app_version = conditions.appVersion,
            version_code = conditions.versionCode)

        return requestUpdate(CheckUpdateConfigRequest(items, productId, currentCondition, conditions.customParams))
    }
}
