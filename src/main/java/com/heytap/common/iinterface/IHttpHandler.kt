package com.heytap.common.iinterface

/**
 * The centre's HTTP handler: a request handler under the name the client asks for.
 */
interface IHttpHandler : IRequestHandler
