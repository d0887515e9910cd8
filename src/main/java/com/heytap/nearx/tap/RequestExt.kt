/*
 * Reads the RequestExtras tag attached to a request, if there is one.
 */
package com.heytap.nearx.tap

import com.heytap.common.bean.RequestExtras
import com.heytap.nearx.okhttp3.Request

fun Request.requestExtras(): RequestExtras? = tag(RequestExtras::class.java)
