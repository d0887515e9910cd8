/*
 * Reads rows from a local TapDatabase whose file name is the last segment of the config path, and
 * turns each row into a CoreEntity with twenty string columns. The database handle is opened
 * lazily, either at construction or on the first query, and only once the trace state is ready and
 * the database file exists. report switches the handle to a different existing database file, or
 * closes it and notifies the state listener when status is -1. It then records the new status and
 * path in the shared ConfigTrace, which later queries read.
 */
package com.heytap.nearx.cloudconfig.storage

import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.ConfigTypes
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.service.ConfigService
import com.heytap.nearx.cloudconfig.observable.Schedulers
import java.io.File

internal class CoreEntityStore(private val context: Context, private val configTrace: ConfigTrace) : ConfigService<CoreEntity> {

    /**
     * Changed by report when a new file is reported; while it is empty, no open attempt is made.
     */
    private var databaseName: String = getFileName(configTrace.configPath)
    private var database: TapDatabase? = null

    init {
        if (ConfigTypes.isReady(configTrace.state) && databaseName.isNotEmpty()) {
            val databasePath = context.getDatabasePath(databaseName)
            if (databasePath != null && databasePath.exists()) {
                // Version 1 of a schema taken from the CoreEntity class.
                database = TapDatabase(context, DbConfig(databaseName, 1, CoreEntity::class.java))
            }
        }
    }

    /**
     * For example, "/data/cfg/abc.db" gives "abc.db", and an empty path stays empty.
     */
    private fun getFileName(path: String): String {
        return if (path.isEmpty())
            ""
        else
            File(path).name
    }

    // Joins every key with the operator, e.g. "a = ? and b = ?"; LIKE wraps each value in '%'.
    private fun buildQueryParam(op: String, params: Map<String, String>): QueryParam {
        // For keys {a, b} and op "=", this traces to "a = ? and b = ?". Keys and values come from
        // the same map, so placeholders and arguments line up in order.
        val selection = "${params.keys.joinToString(separator = " $op ? and ") { it }} $op ?"
        return when (op) {
            "LIKE" -> QueryParam(
                selection = selection,
                selectionArgs = params.values.map { "%$it%" }.toTypedArray()
            )
            else -> QueryParam(
                selection = selection,
                selectionArgs = params.values.toTypedArray()
            )
        }
    }

    /**
     * Returns an empty list whenever the trace state is not ready, the database file is absent, or
     * no rows match.
     */
    fun query(queryParams: QueryParams): List<CoreEntity> {
        if (!ConfigTypes.isReady(configTrace.state)) {
            // The handle is closed but kept, so a later ready query reuses this closed object.
            database?.close()
            return emptyList()
        }
        // The unlocked check skips the lock once a handle exists; the second check under the lock
        // stops two threads from both opening one.
        if (database == null && databaseName.isNotEmpty() && context.getDatabasePath(databaseName).exists()) synchronized(this) {
            if (database == null) database = TapDatabase(
                context,
                DbConfig(databaseName, 1, CoreEntity::class.java)
            )
        }
        val queryRet = database?.let { db ->
            val exactQuery = queryParams.queryMap
            // Exact matches win over fuzzy ones. With both maps empty, a default QueryParam with
            // no selection is used.
            val q = when {
                exactQuery.isNullOrEmpty() -> {
                    val fuzzyQuery = queryParams.queryLike
                    when {
                        fuzzyQuery.isNullOrEmpty() -> QueryParam()
                        else -> buildQueryParam("LIKE", fuzzyQuery)
                    }
                }
                else -> buildQueryParam("=", exactQuery)
            }
            db.queryContent(q, CoreEntity::class.java)
        }
        return if (queryRet.isNullOrEmpty()) {
            emptyList()
        } else {
            // The id is always 0L; only the data columns are copied, each read as a string.
            queryRet.map { values ->
                CoreEntity(
                    0L,
                    data1 = values.getAsString("data1"),
                    data2 = values.getAsString("data2"),
                    data3 = values.getAsString("data3"),
                    data4 = values.getAsString("data4"),
                    data5 = values.getAsString("data5"),
                    data6 = values.getAsString("data6"),
                    data7 = values.getAsString("data7"),
                    data8 = values.getAsString("data8"),
                    data9 = values.getAsString("data9"),
                    data10 = values.getAsString("data10"),
                    data11 = values.getAsString("data11"),
                    data12 = values.getAsString("data12"),
                    data13 = values.getAsString("data13"),
                    data14 = values.getAsString("data14"),
                    data15 = values.getAsString("data15"),
                    data16 = values.getAsString("data16"),
                    data17 = values.getAsString("data17"),
                    data18 = values.getAsString("data18"),
                    data19 = values.getAsString("data19"),
                    data20 = values.getAsString("data20")
                )
            }
        }
    }

    override fun report(configId: String, status: Int, path: String) {
        val dbFileName = getFileName(path)
        // A path whose file name equals the current database name never triggers a reopen.
        val databasePath = if (dbFileName.isNotEmpty() && dbFileName != this.databaseName) context.getDatabasePath(dbFileName) else null
        if (databasePath != null && databasePath.exists()) {
            this.databaseName = dbFileName
            // Closing and replacing the handle under the same lock query uses when opening one
            // keeps the two from racing.
            synchronized(this) {
                database?.close()
                database = TapDatabase(
                    context,
                    DbConfig(dbFileName, 1, CoreEntity::class.java)
                )
            }
        } else {
            if (status == -1) {
                database?.close()
                database = null
                // The listener runs through Schedulers rather than on the caller's thread, and
                // gets state 1 and the reported path as a File.
                Schedulers.execute(Runnable {
                    configTrace.stateListener.onStateChanged(configId, 1, File(path))
                })
            }
        }
        // Version and path are written even when the database was not switched, so later calls see
        // the reported values.
        if (configTrace.configVersion != status || configTrace.configPath != path) {
            configTrace.configVersion = status
            configTrace.configPath = path
        }
    }
}
