/*
 * Implements the logger behind the static manager by handing formatted lines to a native log
 * object built in init and by running trace uploads on a worker thread. init stores the config,
 * reads a system property that can force debug and the lowest logcat level, and builds the logger
 * from config values and identity providers. Each level method goes through log, which prefixes
 * tag, process and thread, appends any stack trace and, in debug mode, splits long text before
 * dispatch maps the level to a call. upload checks its inputs, fetches a trace config, matches
 * package and device identity, then starts the upload and reports to the callback.
 */
package com.ixtavio.cmn.logan.impl;

import android.text.TextUtils;
import android.util.Log;

import com.nearme.log.b_2;
import com.nearme.log.c_2;
import com.ixtavio.cmn.an.logan.api.LogInitParams;
import com.ixtavio.cmn.an.logan.api.UploadCallback;
import com.ixtavio.cmn.an.logan.api.UploadParams;
import com.ixtavio.cmn.an.logan.util.LogUtils;
import com.ixtavio.cmn.an.util.StringUtils;
import com.usertrace.cdo.usertrace.domain.dto.UserTraceConfigDto;

import java.io.File;

public final class LogImpl implements ILogger {

    // 隐藏调试开关的属性名（Base64编码）
    private static final String hideDebugKey;

    static {
        // The string is decoded with Base64 flag 2 (NO_WRAP) only when non-empty; either way the
        // result becomes the property name that init reads.
        String tempHybridkey = "";
        if (!StringUtils.isEmpty(tempHybridkey)) {
            byte[] decodedKey = tempHybridkey.getBytes();
            if (decodedKey != null) {
                tempHybridkey = new String(android.util.Base64.decode(decodedKey, 2));
            }
        }
        hideDebugKey = tempHybridkey;
    }

    /**
     * Stays null until init finishes its builder chain without throwing; every log and upload path
     * checks it first and quietly skips or fails.
     */
    private b_2 logger;

    /**
     * Set by enableDebug or by the property read in init; it turns on splitting of long messages
     * in log and is passed with every dispatched line.
     */
    private boolean debugEnabled = false;

    /**
     * Assigned first in init, so later failures in init still leave it for config.tag, the log
     * directories, the identity providers and the upload matching.
     */
    private LogInitParams config;

    /**
     * The level values come from android.util.Log as passed by the public methods: VERBOSE 2,
     * DEBUG 3, INFO 4, WARN 5; other values are dropped without output.
     */
    private void dispatch(int level, String tag, String msg) {
        if (logger != null && logger.a() != null) {
            switch (level) {
            case 1:
                logger.a().b(tag, msg, debugEnabled);
                break;
            case 2:
                logger.a().a(tag, msg, debugEnabled);
                break;
            case 3:
                logger.a().c(tag, msg, debugEnabled);
                break;
            case 4:
                logger.a().d(tag, msg, debugEnabled);
                break;
            case 5:
                logger.a().e(tag, msg, debugEnabled);
                break;
            default:
                break;
            }
        }
    }

    private void log(int level, String tag, String msg, Throwable throwable) {

        // A null tag or message, or a logger not yet built, drops the line without any exception
        // reaching the caller.
        if (msg == null || tag == null || logger == null) {
            return;
        }

        if (logger.a() == null) {
            return;
        }

        try {
            // The caller's tag goes inside the formatted text, while dispatch always receives
            // config.tag as the outer tag.
            final String printMsg = formatMessage(tag, msg) + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable));
            // 调试模式下，超长日志按3072字符分段输出
            if (printMsg.length() > 3072 && debugEnabled) {
                String printMsg1 = printMsg;
                // For a 7000-character message this loop emits 3072 and 3072 characters, then the
                // line after it emits the remaining 856; outside debug mode the text goes out
                // whole.
                while (printMsg1.length() > 3072) {
                    String sub = printMsg1.substring(0, 3072);
                    printMsg1 = printMsg1.substring(3072);
                    dispatch(level, config.tag, sub);
                }
                dispatch(level, config.tag, printMsg1);
            } else {
                dispatch(level, config.tag, printMsg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string if external storage is unavailable or reading the external files dir
     * throws.
     */
    private String getLogDir() {
        String dictDir = "";
        try {
            if (LogUtils.isExternalStorageAvailable()) {
                dictDir = config.context.getExternalFilesDir(null) + File.separator + ".opos_ad_log";
            }
        } catch (Exception e) {
        }
        return dictDir;
    }

    /**
     * Same rule as getLogDir, under a separate hidden folder name.
     */
    private String getMmapLogDir() {
        String dictDir = "";
        try {
            if (LogUtils.isExternalStorageAvailable()) {
                dictDir = config.context.getExternalFilesDir(null) + File.separator + ".opos_ad_mmap_cache_log";
            }
        } catch (Exception e) {
        }
        return dictDir;
    }

    /**
     * 格式化字符串.
     * <p>
     * 输入的msg可以是任意字符。
     *
     * @param tag 标示
     * @param msg 日志信息
     * @return 字符串格式为<br>
     * [tag][进程号][线程名:线程id]:msg
     */
    private static String formatMessage(String tag, String msg) {
        // For tag "net", pid 1234 on thread "main" with id 2 and msg "hi", this yields
        // [net][1234][main:2]:hi.
        return "[" + tag + "][" + android.os.Process.myPid() + "][" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId() + "]:" + msg;
    }


    @Override
    public void enableDebug() {
        debugEnabled = true;
    }

    @Override
    public void init(LogInitParams config) throws NullPointerException {
        this.config = config;
        try {
            boolean isHideDebugOpen = false;
            String tempHideDebugOpen = LogUtils.getProperty(hideDebugKey);
            // Only the exact text "true" turns the property on; a missing or other value leaves
            // debug and the configured logcat level unchanged.
            if (!TextUtils.isEmpty(tempHideDebugOpen) && tempHideDebugOpen.contentEquals("true")) {
                isHideDebugOpen = true;
            }
            if (isHideDebugOpen) {
                Log.d("LogImpl", "isHideDebugOpen is open");
            }
            if (isHideDebugOpen) {
                debugEnabled = true;
            }
            // When the property is on, logcat level 1 replaces config.logcatLevel.
            int mLogcatLevel = isHideDebugOpen ? 1 : this.config.logcatLevel;
            // The identity providers are anonymous classes that read config on each call, so the
            // values come from the providers at the moment they are asked, not at init time.
            logger = b_2.d().a(new LogDelegate()).d("").c(getLogDir()).b(getMmapLogDir()).c(this.config.fileOption).a(this.config.fileLevel).b(mLogcatLevel).a(this.config.pkgName).a(new c_2.a() {
                @Override
                public String a() {
                    return LogImpl.this.config.imeiProvider.getImei();
                }
            }).a(new c_2.b() {
                @Override
                public String a() {
                    return LogImpl.this.config.openIdProvider.getFirstOpenId();
                }

                @Override
                public String b() {
                    return LogImpl.this.config.openIdProvider.getSecondOpenId();
                }

                @Override
                public String c() {
                    return LogImpl.this.config.openIdProvider.getThirdOpenId();
                }
            }).a(this.config.context);
            // Any exception here is swallowed and leaves logger null, so every later log call
            // returns early and upload reports "mLogger is null".
            b_2.b();
        } catch (Exception e) {
        }
    }

    @Override
    public void upload(final UploadParams uploadParams, final UploadCallback callback) {
        // The three checks run on the calling thread and report at most one failure, in order:
        // missing params, empty businessType, logger not built.
        if (uploadParams == null) {
            if (callback != null) {
                callback.onUploaderFailed("uploadParams is null");
            }
            return;
        }
        if (StringUtils.isEmpty(uploadParams.businessType)) {
            if (callback != null) {
                callback.onUploaderFailed("businessType is null");
            }
            return;
        }
        if (logger == null) {
            if (callback != null) {
                callback.onUploaderFailed("mLogger is null");
            }
            return;
        }
        // Each call starts its own new thread, so callback methods run off the caller's thread and
        // parallel uploads are not serialized here.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.a("advertise_sdk", uploadParams.businessType, new com.nearme.log.f.c.c_2() {
                        @Override
                        public void a(UserTraceConfigDto userTraceConfigDto) {
                            try {
                                if (userTraceConfigDto == null) {
                                    if (callback != null) {
                                        callback.onDontNeedUpload("userTraceConfigDto is null");
                                    }
                                    return;
                                }
                                if (!StringUtils.isEmpty(userTraceConfigDto.getTracePkg())) {
                                    // The match is a substring test: tracePkg "com.a" passes for
                                    // pkgName "com.a.b".
                                    if (!config.pkgName.contains(userTraceConfigDto.getTracePkg())) {
                                        if (callback != null) {
                                            callback.onUploaderFailed("pkgName do not match!");
                                        }
                                        return;
                                    }
                                }
                                // imei优先匹配；无imei时匹配任一openid；两者皆空视为不匹配
                                boolean isImeiEquals = false;
                                if (!StringUtils.isEmpty(userTraceConfigDto.getImei())) {
                                    // If the config's imei is set, its openId is never checked
                                    // even when the imei differs.
                                    isImeiEquals = userTraceConfigDto.getImei().contentEquals(config.imeiProvider.getImei());
                                } else if (!StringUtils.isEmpty(userTraceConfigDto.getOpenId())) {
                                    isImeiEquals = userTraceConfigDto.getOpenId().contentEquals(config.openIdProvider.getFirstOpenId())
                                            || userTraceConfigDto.getOpenId().contentEquals(config.openIdProvider.getSecondOpenId())
                                            || userTraceConfigDto.getOpenId().contentEquals(config.openIdProvider.getThirdOpenId());
                                }
                                if (!isImeiEquals) {
                                    if (callback != null) {
                                        callback.onUploaderFailed("imei or openid do not match!");
                                    }
                                    return;
                                }
                                // The result listener is passed before the upload call below, and
                                // it forwards success or the error text to the callback.
                                logger.a(new com.nearme.log.f.c.e() {
                                    @Override
                                    public void a() {
                                        if (callback != null) {
                                            callback.onUploaderSuccess();
                                        }
                                    }

                                    @Override
                                    public void a(String error) {
                                        if (callback != null) {
                                            callback.onUploaderFailed(error);
                                        }
                                    }
                                });
                                // The trace id is turned into a string, and the begin and end
                                // times, upload option and business type come from the fetched
                                // config and the caller.
                                logger.a("advertise_sdk", String.valueOf(userTraceConfigDto.getTraceId()), userTraceConfigDto.getBeginTime(), userTraceConfigDto.getEndTime(), uploadParams.uploadOption, uploadParams.businessType);
                            } catch (Exception e) {
                                // Any exception from matching or starting the upload becomes the
                                // generic "unkown error" failure.
                                if (callback != null) {
                                    callback.onUploaderFailed("unkown error");
                                }
                            }
                        }

                        @Override
                        public void a(String error) {
                            if (callback != null) {
                                // An error while fetching the trace config counts as no upload
                                // needed, not as a failure.
                                callback.onDontNeedUpload(error);
                            }
                        }
                    });
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onUploaderFailed("unkown error");
                    }
                }
            }
        });
        task.start();
    }

    /**
     * The debug, verbose, info and warn methods each pass the matching android.util.Log constant,
     * with or without a throwable, into log.
     */
    @Override
    public void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    @Override
    public void debug(String tag, String msg, Throwable exception) {
        log(Log.DEBUG, tag, msg, exception);
    }

    @Override
    public void verbose(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    @Override
    public void verbose(String tag, String msg, Throwable exception) {
        log(Log.VERBOSE, tag, msg, exception);
    }

    @Override
    public void info(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    @Override
    public void info(String tag, String msg, Throwable exception) {
        log(Log.INFO, tag, msg, exception);
    }

    @Override
    public void warn(String tag, String msg) {
        // WARN is the highest level reached by the public methods, so dispatch's case 5 handles
        // it.
        log(Log.WARN, tag, msg, null);
    }

    @Override
    public void warn(String tag, String msg, Throwable exception) {
        log(Log.WARN, tag, msg, exception);
    }
}
