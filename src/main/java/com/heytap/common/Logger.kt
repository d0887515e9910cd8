/*
 * Prints to the Android log, dropping any line below the level set at construction, and first
 * passes each kept line to every hook in the order they were added. The named methods use three
 * levels: debug and d log at DEBUG; log, info and i at INFO; warn, logWarn and w at WARNING. d, i
 * and w append the throwable's stack trace.
 */
package com.heytap.common

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 日志，低于 [level] 的不输出
 */
class Logger(private val level: LogLevel = LogLevel.LEVEL_DEBUG) {
    /**
     * Copy-on-write, so a hook can be added while lines are being printed.
     */
    private val hooks = CopyOnWriteArrayList<(LogLevel, String, String) -> Unit>()

    /** A hook sees every line that is printed. */
    fun addHook(hook: (LogLevel, String, String) -> Unit) {
        hooks.add(hook)
    }

    fun debug(tag: String, msg: String) = print(LogLevel.LEVEL_DEBUG, tag, msg)

    fun d(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_DEBUG, tag, withStack(msg, t))

    fun i(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_INFO, tag, withStack(msg, t))

    fun w(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_WARNING, tag, withStack(msg, t))

    fun log(tag: String, msg: String) = print(LogLevel.LEVEL_INFO, tag, msg)

    fun warn(tag: String, msg: String) = print(LogLevel.LEVEL_WARNING, tag, msg)

    fun info(tag: String, msg: String) = log(tag, msg)

    fun logWarn(tag: String, msg: String) = warn(tag, msg)

    companion object {
        // Private and at DEBUG level, so the Context calls print DEBUG and above, with no hooks.
        private val shared = Logger()

        /** For callers that hold only a Context. */
        fun i(context: Context?, tag: String, msg: String) = shared.i(tag, msg)

        fun d(context: Context?, tag: String, msg: String) = shared.d(tag, msg)
    }

    private fun withStack(msg: String, t: Throwable?) = if (t == null) msg else msg + "\n" + Log.getStackTraceString(t)

    private fun print(msgLevel: LogLevel, tag: String, msg: String) {
        // With level INFO, d is dropped and w prints; at LEVEL_ERROR or LEVEL_NONE nothing these
        // methods send is printed.
        if (msgLevel < level) {
            return
        }
        hooks.forEach { it(msgLevel, tag, msg) }
        when (msgLevel) {
            LogLevel.LEVEL_VERBOSE -> Log.v(tag, msg)
            LogLevel.LEVEL_DEBUG -> Log.d(tag, msg)
            LogLevel.LEVEL_INFO -> Log.i(tag, msg)
            LogLevel.LEVEL_WARNING -> Log.w(tag, msg)
            else -> Log.e(tag, msg)
        }
    }
}
