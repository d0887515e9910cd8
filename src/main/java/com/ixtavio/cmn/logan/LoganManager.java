package com.ixtavio.cmn.logan;

import com.ixtavio.cmn.an.logan.api.LogInitParams;
import com.ixtavio.cmn.an.logan.api.UploadCallback;
import com.ixtavio.cmn.an.logan.api.UploadParams;
import com.ixtavio.cmn.logan.impl.ILogger;
import com.ixtavio.cmn.logan.impl.LogImpl;

/**
 * 日志调用管理（静态代理）
 * （1）加载初始化
 * （2）日志输出
 * （3）上传管理
 *
 */
public final class LoganManager {

    private static volatile ILogger logger = null;

    private static final byte[] LOCK = new byte[0];

    private static boolean debugPending = false;

    /**
     * 开启调试模式；若尚未初始化，则在初始化时生效
     */
    public static void enableDebug() {
        synchronized (LOCK) {
            if (logger != null) {
                logger.enableDebug();
            } else {
                debugPending = true;
            }
        }
    }

    /**
     * 日志加载初始化
     *
     * @param initParams 初始化参数
     */
    public static void init(LogInitParams initParams) throws NullPointerException {
        if (initParams == null) {
            throw new NullPointerException("initParams is null.");
        }
        if (logger == null) {
            synchronized (LOCK) {
                if (logger == null) {
                    ILogger impl = new LogImpl();
                    if (debugPending) {
                        impl.enableDebug();
                    }
                    impl.init(initParams);
                    logger = impl;
                }
            }
        }
    }

    /**
     * 日志上传
     *
     * @param uploadParams 上传相关参数
     * @param callback     上传回调
     */
    public static void upload(UploadParams uploadParams, UploadCallback callback) {
        if (logger != null) {
            logger.upload(uploadParams, callback);
        }
    }

    /**
     * 调试级别日志写入
     *
     * @param tag 业务tag
     * @param msg 日志信息
     */
    public static void debug(String tag, String msg) {
        if (logger != null) {
            logger.debug(tag, msg);
        }
    }

    /**
     * 调试级别日志写入
     *
     * @param tag       业务tag
     * @param msg       日志信息
     * @param throwable 异常堆栈
     */
    public static void debug(String tag, String msg, Throwable throwable) {
        if (logger != null) {
            logger.debug(tag, msg, throwable);
        }
    }

    /**
     * 详细级别日志写入
     *
     * @param tag 业务tag
     * @param msg 日志信息
     */
    public static void verbose(String tag, String msg) {
        if (logger != null) {
            logger.verbose(tag, msg);
        }
    }

    /**
     * 详细级别日志写入
     *
     * @param tag       业务tag
     * @param msg       日志信息
     * @param throwable 异常堆栈
     */
    public static void verbose(String tag, String msg, Throwable throwable) {
        if (logger != null) {
            logger.verbose(tag, msg, throwable);
        }
    }

    /**
     * 消息级别日志写入
     *
     * @param tag 业务tag
     * @param msg 日志信息
     */
    public static void info(String tag, String msg) {
        if (logger != null) {
            logger.info(tag, msg);
        }
    }

    /**
     * 消息级别日志写入
     *
     * @param tag       业务tag
     * @param msg       日志信息
     * @param throwable 异常堆栈
     */
    public static void info(String tag, String msg, Throwable throwable) {
        if (logger != null) {
            logger.info(tag, msg, throwable);
        }
    }

    /**
     * 警告级别日志写入
     *
     * @param tag 业务tag
     * @param msg 日志信息
     */
    public static void warn(String tag, String msg) {
        if (logger != null) {
            logger.warn(tag, msg);
        }
    }

    /**
     * 警告级别日志写入
     *
     * @param tag       业务tag
     * @param msg       日志信息
     * @param throwable 异常堆栈
     */
    public static void warn(String tag, String msg, Throwable throwable) {
        if (logger != null) {
            logger.warn(tag, msg, throwable);
        }
    }
}
