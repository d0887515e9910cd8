/*
 * Holds a business type and an upload option; both fields stay public and can be changed after
 * construction.
 */
package com.ixtavio.cmn.an.logan.api;

/**
 * 日志上传参数
 */
public class UploadParams {
    public String businessType;
    public int uploadOption;

    public UploadParams(String businessType, int uploadOption) {
        this.businessType = businessType;
        this.uploadOption = uploadOption;
    }
}
