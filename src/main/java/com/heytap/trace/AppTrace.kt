package com.heytap.trace

import com.heytap.nearx.tap.AppTraceProvider
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The calls traced for a product, kept beside the product's trace settings.
 */
class AppTrace(val fetchManager: AppTraceProvider) {
    class Record(val url: String, val code: Int, val costMs: Long, val error: String?)

    private val records = CopyOnWriteArrayList<Record>()

    fun record(url: String, code: Int, costMs: Long, error: String? = null) {
        records.add(Record(url, code, costMs, error))
    }

    fun records(): List<Record> = records
}
