/*
 * Stores the HTTP DNS cache in one local database and wraps every read and write so that a
 * database exception is logged and becomes an empty, null or no-op result instead of being thrown.
 * One process-wide instance comes from getInstance, and the database opens lazily on first use,
 * with a file name taken from the suffix given to that first call. Reads build QueryParam
 * selections with bound arguments. Writes run inside doTransaction callbacks, some declared here
 * and some in separate transaction classes. queryAddressInfo merges two reads: the stored
 * AddressInfo row, whose ip list is replaced by the IpInfo rows with the same host, dnsType and
 * carrier.
 */
package com.heytap.httpdns

import android.content.ContentValues
import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.util.toNonNullString
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import okhttp3.httpdns.IpInfo

/**
 * HttpDnsDao intercept database exception and log them.
 * Operation failure will not affect the normal operation of the code.
 */
class HttpDnsDao private constructor(
    val context: Context,
    private val logger: Logger?,
    private var dbSuffix: String?
) {

    /**
     * Built on first access to database, which is also the first point that dbName is evaluated;
     * the entity classes listed here are the tables every query and transaction below relies on,
     * at schema version 1.
     */
    private val database: TapDatabase by lazy {
        TapDatabase(
            context, DbConfig(
                dbName, 1, arrayOf(
                    DomainUnitEntity::class.java,
                    DomainWhiteEntity::class.java,
                    ServerHostInfo::class.java,
                    IpInfo::class.java,
                    DomainUnitEntity::class.java,
                    AddressInfo::class.java
                )
            )
        )
    }
    /**
     * A null or empty suffix gives "net_okhttp_v2.db"; a suffix "abc" gives
     * "net_okhttp_v2_abc.db".
     */
    private val dbName by lazy {
        when {
            dbSuffix.isNullOrEmpty() -> "net_okhttp_v2.db"
            else -> "net_okhttp_v2_$dbSuffix.db"
        }
    }

    companion object {
        /**
         * Volatile together with the second null check inside synchronized means one thread builds
         * the instance, and later callers see it without taking the lock.
         */
        @Volatile
        private var instance: HttpDnsDao? = null

        /**
         * Only the arguments of the first call that creates the instance take effect; later calls
         * with another context, logger or dbSuffix get the existing instance back, so no second
         * database file is opened.
         */
        fun getInstance(context: Context, logger: Logger?, dbSuffix: String?, appIdSuffix: String): HttpDnsDao {
            return instance
                ?: synchronized(HttpDnsDao::class.java) {
                    instance ?: HttpDnsDao(context, logger, dbSuffix).also { instance = it }
                }
        }
    }

    /** Escapes single quotes so a value can be embedded in a quoted SQL literal. */
    private fun sqlValue(value: Any?): String = value.toString().replace("'", "''")

    /**
     * ipinfo需要先查询，ipinfo有可能为null
     */
    private fun queryIpInfoList(host: String, dnsType: DnsType, carrier: String): List<IpInfo>? {
        // Returns null when the query fails, which queryAddressInfo treats differently from an
        // empty list: null keeps the ip list loaded with the address row, while an empty list
        // clears it.
        return try {
            database.query(
                QueryParam(
                    false, null,
                    "host = ? AND dnsType = ? AND carrier = ?",
                    arrayOf(host, "${dnsType.value}", carrier),
                    null, null, null, null
                ),
                IpInfo::class.java
            )
        } catch (e: Exception) {
            // Swallowing the error here, rather than letting it reach queryAddressInfo's catch,
            // lets the address row still be returned with its stored ip list.
            logger?.log("HttpDnsDao", "queryIpInfoList sqlite error")
            null
        }
    }

    /**
     * Looks up the address and its IPs by the same host, dnsType and carrier triple; any exception
     * in the address query gives null.
     */
    fun queryAddressInfo(host: String, dnsType: DnsType, carrier: String): AddressInfo? {
        return try {
            // When several rows match, only the first one returned is used.
            val addressInfo = database.query(
                QueryParam(
                    false,
                    null,
                    "host = ? AND dnsType = ? AND carrier = ?",
                    arrayOf(host, "${dnsType.value}", carrier),
                    null,
                    null,
                    null,
                    null
                ),
                AddressInfo::class.java
            )?.firstOrNull()
            // The IP query runs even when no address row was found; its result is then dropped
            // because addressInfo is null.
            val ipInfo = queryIpInfoList(host, dnsType, carrier)
            // Replaces the list contents in place. For example, a stored list [a] with ipInfo []
            // becomes empty, while ipInfo null leaves [a].
            addressInfo?.ipList?.also {
                if (ipInfo != null) {
                    it.clear()
                    it.addAll(ipInfo)
                }
            }
            addressInfo
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "queryAddressInfoList sqlite error")
            null
        }
    }

    /**
     * No selection, so all white-list rows are returned; a null query result becomes an empty
     * list.
     */
    fun getWhiteDomainList(): List<DomainWhiteEntity> {
        return try {
            database.query(
                QueryParam(
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                ),
                DomainWhiteEntity::class.java
            ) ?: emptyList()
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "getWhiteDomainList sqlite error")
            emptyList()
        }
    }

    /**
     * Matches on host only, so rows for every aug value of that host are returned.
     */
    fun getDnUnitSet(host: String): List<DomainUnitEntity> {
        return try {
            database.query(
                QueryParam(
                    false,
                    null,
                    "host = ?",
                    arrayOf(host),
                    null,
                    null,
                    null,
                    null
                ),
                DomainUnitEntity::class.java
            ) ?: emptyList()
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "getDnUnitSet sqlite error")
            emptyList()
        }
    }

    /**
     * Groups the IpInfo rows of one dnsType by the string host + carrier. For example, host
     * "a.com" with carrier "x" is filed under "a.comx".
     */
    fun queryIpInfoByType(dnsType: DnsType): Map<String, List<IpInfo>> {
        return try {
            val result = database.query(
                QueryParam(
                    false,
                    null,
                    "dnsType = ?",
                    arrayOf("${dnsType.value}"),
                    null,
                    null,
                    null,
                    null
                ),
                IpInfo::class.java
            )

            val ipInfoMap: Map<String, List<IpInfo>> = if (result != null) {
                val map = mutableMapOf<String, MutableList<IpInfo>>()
                for (ipInfo in result) {
                    // Host and carrier are joined with no separator between them.
                    val key = ipInfo.host + ipInfo.carrier
                    var list = map[key]
                    // The first row for a key creates its list; later rows are appended, so each
                    // list keeps the order the query returned.
                    if (list == null) {
                        list = mutableListOf()
                        map[key] = list
                    }
                    list.add(ipInfo)
                }
                map
            } else {
                emptyMap()
            }
            ipInfoMap
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "queryIpInfoByType sqlite error")
            emptyMap()
        }
    }

    /**
     * The transaction body lives in UpdateAddressInfosTransaction; callers get no signal when it
     * fails, only a log line.
     */
    fun updateAddressInfos(addressInfo: AddressInfo) {
        try {
            database.doTransaction(UpdateAddressInfosTransaction(addressInfo))
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "updateAddressInfos sqlite error")
        }
    }

    fun updateDnUnitSet(setInfo: DomainUnitEntity) {
        try {
            val host = setInfo.host
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // An aug that toNonNullString turns into an empty string deletes every row for
                    // the host; otherwise only rows with that host and aug are deleted, so other
                    // aug values of the host stay.
                    val delCount = if (toNonNullString(setInfo.aug).isEmpty()) {
                        // Values are put into quoted SQL literals through sqlValue, so a host such
                        // as o'k is written as 'o''k'.
                        db.delete("host = '${sqlValue(host)}'", DomainUnitEntity::class.java)
                    } else {
                        db.delete("host='${sqlValue(host)}' and aug='${sqlValue(setInfo.aug)}'", DomainUnitEntity::class.java)
                    }
                    // The insert comes after the delete in the same callback, so the new entity
                    // takes the place of the rows just removed; a conflict on insert replaces the
                    // clashing row.
                    val ids = db.insert(listOf(setInfo), ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    logger?.debug("HttpDnsDao", "updateDnUnitSet del $setInfo: $delCount and insertRet:${ids?.firstOrNull()}")
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "updateDnUnitSet sqlite error")
        }
    }

    /**
     * Uses the same delete rule as updateDnUnitSet but inserts nothing afterwards.
     */
    fun clearDnUnitSet(host: String, aug: String) {
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    val delCount = if (toNonNullString(aug).isEmpty()) {
                        db.delete("host = '${sqlValue(host)}'", DomainUnitEntity::class.java)
                    } else {
                        db.delete("host='${sqlValue(host)}' and aug='${sqlValue(aug)}'", DomainUnitEntity::class.java)
                    }
                    logger?.debug("HttpDnsDao", "updateDnUnitSet del $host: $delCount")
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "clearDnUnitSet sqlite error")
        }
    }

    /**
     * dnUnitSet may be null and is handed to the transaction as it is.
     */
    fun updateServerHostList(presetHost: String, dnUnitSet: String?, list: List<ServerHostInfo>) {
        try {
            database.doTransaction(UpdateServerHostListTransaction(presetHost, list, dnUnitSet))
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "updateServerHostList sqlite error")
        }
    }

    /**
     * The list is passed to UpdateWhiteDomainListTransaction, which holds the write logic.
     */
    fun updateWhiteDomainList(dnList: MutableList<DomainWhiteEntity>) {
        try {
            database.doTransaction(UpdateWhiteDomainListTransaction(dnList))
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "updateWhiteDomainList sqlite error")
        }
    }

    /**
     * Returns null on failure, which callers can tell apart from an empty table.
     */
    fun queryServerHostList(): MutableList<ServerHostInfo>? {
        return try {
            database.query(
                QueryParam(
                    false,
                    null,
                    null,
                    null,
                    null, null, null, null
                ),
                ServerHostInfo::class.java
            )
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "queryServerHostList sqlite error")
            null
        }
    }

    /**
     * The argument is matched against presetHost, the same value given as presetHost to
     * updateServerHostList.
     */
    fun queryServerListByHost(host: String): MutableList<ServerHostInfo>? {
        return try {
            database.query(
                QueryParam(
                    false, null,
                    "presetHost = ?",
                    arrayOf(host),
                    null, null, null, null
                ),
                ServerHostInfo::class.java
            )
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "queryServerListByHost sqlite error")
            null
        }
    }

    /**
     * The list is passed to AddWhiteListTransaction, which holds the write logic.
     */
    fun addWhiteList(dnList: MutableList<DomainWhiteEntity>) {
        try {
            database.doTransaction(AddWhiteListTransaction(dnList))
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "addWhiteList sqlite error")
        }
    }

    /**
     * The list is passed to InsertOrReplaceIpInfoTransaction, which holds the write logic.
     */
    fun insertOrReplaceIpInfo(ipList: MutableList<IpInfo>) {
        try {
            database.doTransaction(InsertOrReplaceIpInfoTransaction(ipList))
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "insertOrReplaceIpInfo sqlite error")
        }
    }

    fun updateIpInfo(ipList: List<IpInfo>) {
        try {
            database.doTransaction(object : IDbTransactionCallback{
                // Each IpInfo is updated on its own inside one transaction callback, and each
                // result is logged.
                override fun onTransaction(db: ITapDatabase): Boolean {
                    for (ipInfo in ipList) {
                        // Only the failure fields failCount, failTime and failMsg are written; ip,
                        // port and the other columns only locate the row.
                        val contentValues = ContentValues()
                        contentValues.put("failCount", ipInfo.failCount)
                        contentValues.put("failTime", ipInfo.failTime)
                        contentValues.put("failMsg", ipInfo.failMsg)
                        // A row must match all six of host, carrier, dnsType, ip, port and
                        // dn_unit_set; dnsType and port are compared as quoted strings built with
                        // sqlValue.
                        val update = db.update(
                            contentValues,
                            "host = '${sqlValue(ipInfo.host)}' AND carrier = '${sqlValue(ipInfo.carrier)}' " +
                                    "AND dnsType = '${sqlValue(ipInfo.dnsType)}' AND ip = " +
                                    "'${sqlValue(ipInfo.ip)}' AND port = '${sqlValue(ipInfo.port)}' AND dn_unit_set = " +
                                    "'${sqlValue(ipInfo.dnUnitSet)}'", IpInfo::class.java)
                        logger?.log("HttpDnsDao","updateIpInfo $ipInfo result $update")
                    }
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.log("HttpDnsDao", "updateIpInfo sqlite error")
        }
    }
}
