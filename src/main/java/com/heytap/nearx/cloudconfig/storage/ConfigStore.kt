package com.heytap.nearx.cloudconfig.storage

import com.heytap.nearx.cloudconfig.bean.QueryParams

/**
 * A store whose query gives the config itself rather than rows.
 */
interface ConfigStore {
    fun query(queryParams: QueryParams): Any?
}
