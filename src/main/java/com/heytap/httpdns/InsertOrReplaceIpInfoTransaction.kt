package com.heytap.httpdns

import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.common.util.toNonNullString
import okhttp3.httpdns.IpInfo

/**
 * Inserts each IP, replacing a stored one with the same host, carrier, type, ip, port and unit set.
 */
class InsertOrReplaceIpInfoTransaction(private val list: List<IpInfo>) : IDbTransactionCallback {
    override fun onTransaction(db: ITapDatabase): Boolean {
        list.forEach {
            db.delete(
                "host = ? AND carrier = ? AND dnsType = ? AND ip = ? AND port = ? AND IFNULL(dn_unit_set, '') = ?",
                IpInfo::class.java, it.host, it.carrier, "${it.dnsType}", it.ip, "${it.port}", it.dnUnitSet.toNonNullString()
            )
        }
        db.insert(list, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
