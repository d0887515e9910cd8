package com.heytap.nearx.cloudconfig.bean

/**
 * One row of a database config: table CoreEntity, text columns data1 to data20.
 */
data class CoreEntity(
    val id: Long = 0,
    val data1: String? = null,
    val data2: String? = null,
    val data3: String? = null,
    val data4: String? = null,
    val data5: String? = null,
    val data6: String? = null,
    val data7: String? = null,
    val data8: String? = null,
    val data9: String? = null,
    val data10: String? = null,
    val data11: String? = null,
    val data12: String? = null,
    val data13: String? = null,
    val data14: String? = null,
    val data15: String? = null,
    val data16: String? = null,
    val data17: String? = null,
    val data18: String? = null,
    val data19: String? = null,
    val data20: String? = null
)
