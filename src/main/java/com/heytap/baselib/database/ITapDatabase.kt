/*
 * Write operations on entity tables, each addressed by entity class; transaction callbacks receive
 * this view.
 */
package com.heytap.baselib.database

import android.content.ContentValues

interface ITapDatabase {
    fun delete(where: String?, clazz: Class<*>, vararg whereArgs: String): Int

    fun insert(entities: List<Any>, type: InsertType): Array<Long>?

    fun update(values: ContentValues, where: String?, clazz: Class<*>, vararg whereArgs: String): Int

    /**
     * One mode only: replace the row on conflict.
     */
    enum class InsertType {
        TYPE_INSERT_REPLACE_ON_CONFLICT
    }
}
