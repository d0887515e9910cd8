/*
 * Swaps the stored address of one host, DNS type and carrier, and its IP rows, for those in
 * addressInfo, and returns true so the change commits.
 */
package com.heytap.httpdns

import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.httpdns.dnsList.AddressInfo
import okhttp3.httpdns.IpInfo

/**
 * Replaces the stored address of the host, type and carrier, and its IP rows.
 */
class UpdateAddressInfosTransaction(private val addressInfo: AddressInfo) : IDbTransactionCallback {
    override fun onTransaction(db: ITapDatabase): Boolean {
        val where = "host = ? AND dnsType = ? AND carrier = ?"
        val args = arrayOf(addressInfo.host, "${addressInfo.dnsType}", addressInfo.carrier)
        // Old rows go first, so no IP from before survives; an empty ipList leaves the host with
        // no IP rows.
        db.delete(where, AddressInfo::class.java, *args)
        db.delete(where, IpInfo::class.java, *args)
        // Only host, dnsType and carrier are columns of AddressInfo, so ipList is written
        // separately.
        db.insert(listOf(addressInfo), ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        db.insert(addressInfo.ipList, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
