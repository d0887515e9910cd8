package com.heytap.baselib.database

interface IDbTransactionCallback {
    /**
     * Returns true to commit the transaction.
     */
    fun onTransaction(db: ITapDatabase): Boolean
}
