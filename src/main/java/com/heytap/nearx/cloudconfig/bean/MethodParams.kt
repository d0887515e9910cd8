package com.heytap.nearx.cloudconfig.bean

/**
 * A config query method: its config code, and one handler for each of its arguments.
 */
class MethodParams(private val configCode: String, private val handlers: List<ParameterHandler?>? = null) {
    fun id() = configCode

    fun parameterHandlers() = handlers

    /** Puts one argument of the method into the query. */
    fun interface ParameterHandler {
        fun process(params: QueryParams, value: Any?)
    }
}
