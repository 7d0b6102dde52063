/*
 * Exposes the crash reporter singleton through the ICrashReporterProtocol service interface,
 * forwards each call to AcgCrashReporter, and lets each adapter instance initialize only once.
 */
package com.alibaba.cloudgame.crash;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.service.protocol.crash.ICrashReporterProtocol;

public class AcgCrashReporterAdapter implements ICrashReporterProtocol {
    private boolean mInited = false;

    @Override
    public void initialize(Context context, String bizId, String sdkVersion) {
        // An empty bizId is rejected before mInited is set, so a later call with a valid bizId can
        // still initialize.
        if (TextUtils.isEmpty(bizId)) {
            LogUtil.e("AcgCrashReporterAdapter", "bizId is empty ");
            return;
        }
        // Repeat calls are ignored, even when they carry a different bizId or context.
        if (mInited) {
            LogUtil.e("AcgCrashReporterAdapter", "creash is Inited bizId=" + bizId);
            return;
        }
        mInited = true;
        AcgCrashReporter.getInstance().initialize(context, bizId, sdkVersion);
        LogUtil.e("AcgCrashReporterAdapter", "creash init success. bizId=" + bizId);
    }

    @Override
    public void enable(boolean enable) {
        if (enable) {
            AcgCrashReporter.getInstance().enable();
        } else {
            AcgCrashReporter.getInstance().disable();
        }
    }

    @Override
    public void updateCrashConfig(String configJson) {
        AcgCrashReporter.getInstance().updateCrashConfig(configJson);
    }

    @Override
    public void testNativeCrash() {
        AcgCrashReporter.getInstance().testNativeCrash();
    }

    @Override
    public String getHttpDNSInfo() {
        return AcgCrashReporter.getInstance().getHttpDNSInfo();
    }
}
