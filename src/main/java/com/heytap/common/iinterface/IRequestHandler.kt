package com.heytap.common.iinterface

import com.heytap.nearx.net.HttpRequest
import com.heytap.nearx.net.HttpResponse

/**
 * Makes an HTTP request; the centre keeps one as a service.
 */
interface IRequestHandler {
    fun doRequest(request: HttpRequest): HttpResponse
}
