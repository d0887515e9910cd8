package com.heytap.okhttp.extension

import com.heytap.common.iinterface.IRequestHandler
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest

/**
 * Cloud config's HTTP client, over the centre's request handler.
 */
class HttpClientAdapter(private val handler: IRequestHandler) : HttpClient {
    override fun execute(request: HttpRequest) = handler.doRequest(request)
}
