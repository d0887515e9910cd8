package com.heytap.httpdns

import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.httpdns.whilteList.DomainWhiteEntity

/**
 * Adds hosts to the white list; a host already there is replaced.
 */
class AddWhiteListTransaction(private val list: List<DomainWhiteEntity>) : IDbTransactionCallback {
    override fun onTransaction(db: ITapDatabase): Boolean {
        list.forEach { db.delete("host = ?", DomainWhiteEntity::class.java, it.host) }
        db.insert(list, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
