/*
 * An upload ends in one of three calls: success, failure with an error, or a skip with a reason.
 */
package com.ixtavio.cmn.an.logan.api;

/**
 * 日志上传回调
 */
public interface UploadCallback {
    void onUploaderSuccess();

    void onUploaderFailed(String error);

    void onDontNeedUpload(String reason);
}
