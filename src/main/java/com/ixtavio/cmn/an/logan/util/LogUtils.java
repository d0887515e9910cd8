/*
 * Static helpers that check whether external storage is mounted and read Android system properties
 * through reflection.
 */
package com.ixtavio.cmn.an.logan.util;

import android.os.Environment;

import java.lang.reflect.Method;

public final class LogUtils {
    private LogUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 读取系统属性，读不到时返回空串
     */
    public static String getProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            // The fallback passed here is the same value the catch returns, so callers can't tell
            // an unset key from a failed lookup.
            return (String) get.invoke(null, key, "");
        } catch (Throwable t) {
            return "";
        }
    }
}
