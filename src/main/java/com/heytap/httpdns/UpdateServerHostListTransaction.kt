/*
 * Replaces every stored server host of one preset host with list, first stamping each entry with
 * that preset host and unit set; an empty list just clears them.
 */
package com.heytap.httpdns

import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.httpdns.serverHost.ServerHostInfo

/**
 * Replaces the server hosts of a preset host.
 */
class UpdateServerHostListTransaction(
    private val presetHost: String,
    private val list: List<ServerHostInfo>,
    private val dnUnitSet: String?
) : IDbTransactionCallback {
    override fun onTransaction(db: ITapDatabase): Boolean {
        db.delete("presetHost = ?", ServerHostInfo::class.java, presetHost)
        list.forEach {
            // This changes the caller's entries, so they keep these values after the call.
            it.presetHost = presetHost
            it.dnUnitSet = dnUnitSet
        }
        db.insert(list, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
