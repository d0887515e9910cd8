package com.heytap.common.iinterface

/**
 * The ids the centre may send with requests.
 */
interface IIdProvider {
    fun heyTapId(): String
}
