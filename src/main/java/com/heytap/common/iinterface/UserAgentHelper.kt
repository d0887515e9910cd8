package com.heytap.common.iinterface

import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * The default user agent of a centre, kept there as a component.
 */
class UserAgentHelper(val userAgent: String) {
    companion object {
        fun setDefaultUserAgent(center: HeyCenter, userAgent: String) {
            center.regComponent(UserAgentHelper::class.java, UserAgentHelper(userAgent))
        }
    }
}
