// Stand-in for the outside log library that LogImpl drives: a trace order from the trace server.
package com.usertrace.cdo.usertrace.domain.dto;

public class UserTraceConfigDto {
    private long traceId;
    private String tracePkg;
    private String imei;
    private String openId;
    private long beginTime;
    private long endTime;

    public UserTraceConfigDto(long traceId, String tracePkg, String imei, String openId, long beginTime, long endTime) {
        this.traceId = traceId;
        this.tracePkg = tracePkg;
        this.imei = imei;
        this.openId = openId;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public long getTraceId() { return traceId; }

    public String getTracePkg() { return tracePkg; }

    public String getImei() { return imei; }

    public String getOpenId() { return openId; }

    public long getBeginTime() { return beginTime; }

    public long getEndTime() { return endTime; }
}
