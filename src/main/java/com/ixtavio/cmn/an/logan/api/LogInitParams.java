/*
 * A plain settings bag: the caller fills its public fields after construction, and device
 * identifiers come through the two provider interfaces, read by calling their getters rather than
 * being stored here.
 */
package com.ixtavio.cmn.an.logan.api;

import android.content.Context;

/**
 * 日志初始化参数
 */
public class LogInitParams {
    public Context context;
    public String tag;
    /** logcat 输出级别，取 android.util.Log 的级别 */
    public int logcatLevel;
    /** 写文件级别，取 android.util.Log 的级别 */
    public int fileLevel;
    public int fileOption;
    public String pkgName;
    public IImeiProvider imeiProvider;
    public IOpenIdProvider openIdProvider;

    public interface IImeiProvider {
        String getImei();
    }

    public interface IOpenIdProvider {
        String getFirstOpenId();

        String getSecondOpenId();

        String getThirdOpenId();
    }
}
