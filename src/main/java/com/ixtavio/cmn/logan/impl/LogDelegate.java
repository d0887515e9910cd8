/*
 * Prints the log library's lines to logcat, raising any level below Log.VERBOSE, such as 0, to
 * VERBOSE.
 */
package com.ixtavio.cmn.logan.impl;

import android.util.Log;

import com.nearme.log.LogPrinter;

/**
 * 日志库输出 logcat 的通道
 */
public final class LogDelegate implements LogPrinter {
    @Override
    public void print(int level, String tag, String msg) {
        Log.println(Math.max(level, Log.VERBOSE), tag, msg);
    }
}
