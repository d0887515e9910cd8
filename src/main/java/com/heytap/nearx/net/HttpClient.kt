package com.heytap.nearx.net

/**
 * The HTTP client that cloud config's requests go through.
 */
interface HttpClient {
    fun execute(request: HttpRequest): HttpResponse
}
