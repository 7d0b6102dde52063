package com.alibaba.cloudgame.crash;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.service.ZennoRioService;
import com.alibaba.cloudgame.service.protocol.crash.ICrashReporterProtocol;
import com.calbetra.agileplugin.component.AgilePluginApplication;

public class AcgCrashApplication extends AgilePluginApplication {
    private static final String TAG = "AcgCrashApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.e(TAG, "onCreate in ");
        // Registers the adapter as the crash reporter service when the plugin application starts,
        // so callers can reach it through ZennoRioService.
        ZennoRioService.registerService(ICrashReporterProtocol.class, new AcgCrashReporterAdapter());
        LogUtil.e(TAG, "onCreate out");
    }
}
