/*
 * Collects query params in order, a later value replacing an earlier one for the same key. Set
 * onResponse before sending, since the default parser yields null and the default validator
 * accepts anything.
 */
package com.heytap.httpdns.serverHost

/**
 * 发往 DNS 服务的请求：参数、把响应变成结果的方法、以及结果是否可用
 */
class ServerHostRequest<T>(val url: String, val isQuic: Boolean) {
    val params = linkedMapOf<String, String>()
    internal var validator: (T) -> Boolean = { true }
    internal var parser: (ServerHostResponse?) -> T = { null as T }

    fun addParam(key: String, value: String) {
        params[key] = value
    }

    fun validateWith(validator: (T) -> Boolean) {
        this.validator = validator
    }

    fun onResponse(parser: (ServerHostResponse?) -> T) {
        this.parser = parser
    }
}
