/*
 * The contract a logging backend implements: setup through init, upload with a callback, and
 * debug, verbose, info and warn output, each with and without a Throwable.
 */
package com.ixtavio.cmn.logan.impl;

import com.ixtavio.cmn.an.logan.api.LogInitParams;
import com.ixtavio.cmn.an.logan.api.UploadCallback;
import com.ixtavio.cmn.an.logan.api.UploadParams;

/**
 * 日志实现的接口
 */
public interface ILogger {
    void enableDebug();

    /**
     * NullPointerException is unchecked, so this throws clause only documents it; callers are not
     * made to catch it.
     */
    void init(LogInitParams config) throws NullPointerException;

    void upload(UploadParams uploadParams, UploadCallback callback);

    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable exception);

    void verbose(String tag, String msg);

    void verbose(String tag, String msg, Throwable exception);

    void info(String tag, String msg);

    void info(String tag, String msg, Throwable exception);

    void warn(String tag, String msg);

    void warn(String tag, String msg, Throwable exception);
}
