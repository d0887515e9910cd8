package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type

/**
 * What a query's parameter handlers collect. Keys are column indexes once converted: queries
 * match exactly, headers match with LIKE, and body is the answer when the store has none.
 */
class QueryParams(val returnType: Type) {
    val queries = mutableMapOf<String, String>()
    val headers = mutableMapOf<String, String>()
    var body: Any? = null

    val queryMap: Map<String, String>
        get() = queries.mapKeys { "data${it.key}" }

    val queryLike: Map<String, String>
        get() = headers.mapKeys { "data${it.key}" }
}
