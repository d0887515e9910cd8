package com.heytap.okhttp.extension

import com.heytap.common.Logger

/**
 * Resolves the logger of [CenterSource]'s center on each invocation,
 * so that changes to the center after construction are picked up.
 */
internal class LoggerProvider(private val source: CenterSource) : () -> Logger? {
    /**
     * This is looked up on every call and returns null while the source has no center.
     */
    override operator fun invoke(): Logger? = source.center()?.logger
}
