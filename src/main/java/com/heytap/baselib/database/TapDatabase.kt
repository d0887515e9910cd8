/*
 * Maps entity classes onto SQLite tables by reflection. Each class gets a table named after its
 * simple name, with an auto-increment _id and one column per simple field, and query reads rows
 * back into new instances. The open helper creates the tables on first open and on upgrade, and
 * every operation goes through the helper's writable database. One cached column list per class
 * drives table creation, inserts and queries, so a field is a column in all three or in none.
 * doTransaction hands this object to a callback, and the callback's calls on the same thread then
 * run inside one SQLite transaction.
 */
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.baselib.database.annotation.DbField
import com.heytap.baselib.database.param.QueryParam
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * SQLite 上的实体映射：每个实体类一张表（表名为类名），每个简单字段一列
 */
class TapDatabase(context: Context, private val config: DbConfig) : ITapDatabase {

    private val helper = object : SQLiteOpenHelper(context, config.name, null, config.version) {
        override fun onCreate(db: SQLiteDatabase) {
            // An entity listed twice gets its table once.
            for (clazz in config.entities.distinct()) {
                // For fields host: String and port: Int this builds ", host TEXT, port INTEGER",
                // which goes after the _id column; a DbField name replaces the field name.
                val columns = columnsOf(clazz).joinToString("") { ", ${it.first} ${sqlType(it.second)}" }
                db.execSQL("CREATE TABLE IF NOT EXISTS ${clazz.simpleName} (_id INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
            }
        }

        // Re-runs creation: CREATE TABLE IF NOT EXISTS adds tables for entities new in this
        // version, while tables that already exist keep their old columns.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            onCreate(db)
        }
    }

    private val db: SQLiteDatabase
        get() = helper.writableDatabase

    /**
     * Builds one new instance per row with the class's no-argument constructor, which must exist
     * but may be private. A field whose column is missing from the result, for example left out by
     * param.columns, or is NULL keeps the constructor's value. The cursor is closed after reading,
     * and the result is null only when no cursor came back.
     */
    fun <T> query(param: QueryParam, clazz: Class<T>): MutableList<T>? {
        return cursor(param, clazz)?.use { cursor ->
            val columns = columnsOf(clazz)
            val result = mutableListOf<T>()
            while (cursor.moveToNext()) {
                val entity = clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                for ((name, field) in columns) {
                    val index = cursor.getColumnIndex(name)
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(entity, read(cursor, index, field.type))
                    }
                }
                result.add(entity)
            }
            result
        }
    }

    /**
     * Each row as ContentValues keyed by the cursor's column names, so _id is included when
     * param.columns is null.
     */
    fun queryContent(param: QueryParam, clazz: Class<*>): List<ContentValues>? {
        return cursor(param, clazz)?.use { cursor ->
            val result = mutableListOf<ContentValues>()
            while (cursor.moveToNext()) {
                result.add(ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) })
            }
            result
        }
    }

    /**
     * The table name is the class's simple name, as in onCreate; limit is passed as SQL text, for
     * example "10".
     */
    private fun cursor(param: QueryParam, clazz: Class<*>): Cursor? = db.query(
        param.distinct, clazz.simpleName, param.columns, param.selection, param.selectionArgs,
        param.groupBy, param.having, param.orderBy, param.limit
    )

    /**
     * Commits only when the callback returns true. A false return or an exception ends the
     * transaction without success, so all its writes roll back, and the exception still
     * propagates. The callback gets this object, and its db getter returns the same connection, so
     * writes on this thread join the transaction.
     */
    fun doTransaction(callback: IDbTransactionCallback) {
        val database = db
        database.beginTransaction()
        try {
            if (callback.onTransaction(this)) {
                database.setTransactionSuccessful()
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Closes the open database; a later operation reopens it through the helper.
     */
    fun close() {
        helper.close()
    }

    /**
     * A null where removes every row of the class's table; returns the number of rows removed.
     */
    override fun delete(where: String?, clazz: Class<*>, vararg whereArgs: String): Int =
        db.delete(clazz.simpleName, where, whereArgs)

    /**
     * Each entity goes into the table of its own class, so one list may mix classes. Each returned
     * id is -1 when that row failed, and an empty list gives an empty array.
     */
    override fun insert(entities: List<Any>, type: ITapDatabase.InsertType): Array<Long>? {
        return entities.map { entity ->
            val values = ContentValues()
            for ((name, field) in columnsOf(entity.javaClass)) {
                // Floats and doubles are stored as double and other numbers (Int, Long) as long; a
                // Boolean goes in as 1 or 0, which read turns back with a non-zero test.
                when (val value = field.get(entity)) {
                    null -> values.putNull(name)
                    is String -> values.put(name, value)
                    is Boolean -> values.put(name, value)
                    is Number -> if (value is Float || value is Double) values.put(name, value.toDouble())
                    else values.put(name, value.toLong())
                }
            }
            db.insertWithOnConflict(entity.javaClass.simpleName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }.toTypedArray()
    }

    override fun update(values: ContentValues, where: String?, clazz: Class<*>, vararg whereArgs: String): Int =
        db.update(clazz.simpleName, values, where, whereArgs)

    companion object {
        // Only fields of these types become columns; a nullable Kotlin Int field has the object
        // type Integer, which is also listed.
        private val SIMPLE_TYPES = setOf(
            String::class.java, Int::class.javaPrimitiveType, Int::class.javaObjectType,
            Long::class.javaPrimitiveType, Long::class.javaObjectType, Boolean::class.javaPrimitiveType,
            Boolean::class.javaObjectType, Double::class.javaPrimitiveType, Double::class.javaObjectType,
            Float::class.javaPrimitiveType, Float::class.javaObjectType
        )

        // Shared by every instance and every database, so a class is scanned once per process.
        private val columnCache = ConcurrentHashMap<Class<*>, List<Pair<String, Field>>>()

        /** Column name and field of each simple, non-static field, read once for each class. */
        private fun columnsOf(clazz: Class<*>): List<Pair<String, Field>> = columnCache.getOrPut(clazz) {
            // Only fields the class itself declares count, not inherited ones, and the column
            // order follows reflection. Each field is made accessible here, so private fields can
            // be read and set.
            clazz.declaredFields
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && it.type in SIMPLE_TYPES }
                .map { field ->
                    field.isAccessible = true
                    (field.getAnnotation(DbField::class.java)?.columnName ?: field.name) to field
                }
        }

        // Ints, Longs and Booleans all become INTEGER.
        private fun sqlType(field: Field): String = when (field.type) {
            String::class.java -> "TEXT"
            Double::class.javaPrimitiveType, Double::class.javaObjectType,
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> "REAL"
            else -> "INTEGER"
        }

        // type is always one of SIMPLE_TYPES here, so the else branch is Double.
        private fun read(cursor: Cursor, index: Int, type: Class<*>): Any = when (type) {
            String::class.java -> cursor.getString(index)
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> cursor.getInt(index)
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> cursor.getLong(index)
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> cursor.getInt(index) != 0
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> cursor.getFloat(index)
            else -> cursor.getDouble(index)
        }
    }
}
