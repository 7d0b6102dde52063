/*
 * Holds the values the crash components share: the Android context, plus the device id, SDK
 * version and bizId that AcgCrashReporter.initialize sets right after construction.
 */
package com.alibaba.cloudgame.crash;

import android.content.Context;

/**
 * 上下文
 */
public class AcgReporterContext {
    /* 上下文 */
    Context mContext;
    /* UTDID */
    private String mUtdid;
    /* 单个SDK的版本信息 */
    private String mSdkVersion;
    /* 宿主标识 */
    private String mBizId;

    /**
     * The other fields stay null until their setters run.
     */
    public AcgReporterContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public String getUtdid() {
        return mUtdid;
    }

    public void setUtdid(String utdid) {
        mUtdid = utdid;
    }

    public String getSdkVersion() {
        return mSdkVersion;
    }

    public void setSdkVersion(String productVersion) {
        this.mSdkVersion = productVersion;
    }

    public void setBizId(String bizId) {
        this.mBizId = bizId;
    }

    public String getBizId() {
        return mBizId;
    }
}
