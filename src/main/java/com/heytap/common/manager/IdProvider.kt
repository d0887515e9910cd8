/*
 * Returns the HeyTap id passed to the constructor, unchanged, on every call.
 */
package com.heytap.common.manager

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.iinterface.IIdProvider

class IdProvider(private val context: Context, private val logger: Logger, private val heyTapId: String) : IIdProvider {
    override fun heyTapId() = heyTapId
}
