/*
 * Opens one HttpURLConnection per request, applies the timeouts and headers, reads the status and
 * the whole body, and disconnects in every case afterwards.
 */
package com.heytap.nearx.tap

import com.heytap.common.iinterface.IRequestHandler
import com.heytap.nearx.net.HttpRequest
import com.heytap.nearx.net.HttpResponse
import java.net.HttpURLConnection
import java.net.URL

/**
 * Makes the request over HttpURLConnection. An error status still gives a response, with the
 * error body.
 */
class DefaultRequestHandler : IRequestHandler {
    override fun doRequest(request: HttpRequest): HttpResponse {
        val connection = URL(request.url()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = request.connectTimeout
            connection.readTimeout = request.readTimeout
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val code = connection.responseCode
            // For 400 and above the body comes from errorStream; if the chosen stream is null, the
            // body is null.
            val body = (if (code >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() }
            // The status line is stored under a null key, so it is dropped; repeated headers are
            // joined with commas.
            val headers = connection.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
            return HttpResponse(code, headers, body)
        } finally {
            connection.disconnect()
        }
    }
}
