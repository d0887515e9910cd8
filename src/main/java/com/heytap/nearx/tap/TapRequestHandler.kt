package com.heytap.nearx.tap

import com.heytap.common.iinterface.IHttpHandler
import com.heytap.common.iinterface.IRequestHandler

/**
 * The centre's HTTP handler; it makes requests as DefaultRequestHandler does.
 */
class TapRequestHandler : IHttpHandler, IRequestHandler by DefaultRequestHandler()
