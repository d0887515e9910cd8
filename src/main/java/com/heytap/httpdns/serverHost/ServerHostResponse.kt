/*
 * Outcome of one call: success flag, body text and error text.
 */
package com.heytap.httpdns.serverHost

class ServerHostResponse(val isSuccess: Boolean, val body: String?, val error: String?)
