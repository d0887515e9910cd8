/*
 * Clears the white-list table and writes list in its place, committing by returning true; an empty
 * list leaves no hosts.
 */
package com.heytap.httpdns

import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.httpdns.whilteList.DomainWhiteEntity

/**
 * Replaces the whole white list.
 */
class UpdateWhiteDomainListTransaction(private val list: List<DomainWhiteEntity>) : IDbTransactionCallback {
    override fun onTransaction(db: ITapDatabase): Boolean {
        db.delete(null, DomainWhiteEntity::class.java)
        db.insert(list, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
