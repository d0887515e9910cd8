/*
 * Arguments of one SQLite query; every default leaves its clause out, so QueryParam() selects all
 * rows.
 */
package com.heytap.baselib.database.param

class QueryParam(
    val distinct: Boolean = false,
    val columns: Array<String>? = null,
    val selection: String? = null,
    val selectionArgs: Array<String>? = null,
    val groupBy: String? = null,
    val having: String? = null,
    val orderBy: String? = null,
    val limit: String? = null
)
