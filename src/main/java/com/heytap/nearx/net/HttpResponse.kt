/*
 * Status code, headers and raw body of a response; any 2xx code counts as successful.
 */
package com.heytap.nearx.net

class HttpResponse(private val code: Int, private val headers: Map<String, String>, private val body: ByteArray?) {
    val isSuccessful: Boolean
        get() = code in 200..299

    fun code() = code

    fun headers() = headers

    fun body() = body
}
