/*
 * A process-wide crash-reporting singleton that wires up the crash pipeline. initialize builds, in
 * order, the shared context, a default strategy, a sender, a storage manager keyed by the current
 * process name, and a catcher manager that uses the other three. It then reapplies the saved
 * remote config and sends pending reports. enable, disable and updateCrashConfig forward to the
 * catcher manager and the strategy, so before initialize they only change the isEnable flag. The
 * config JSON can switch reporting on or off, set the crash level and set comma-separated filter
 * keywords.
 */
package com.alibaba.cloudgame.crash;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.base.utils.StorageTools;
import com.alibaba.cloudgame.crash.catcher.AcgCrashCatcherManager;
import com.alibaba.cloudgame.crash.sender.AcgCrashSenderManager;
import com.alibaba.cloudgame.crash.storage.AcgCrashStorageManager;
import com.alibaba.cloudgame.crash.strategy.AcgCrashDefaultStrategy;
import com.alibaba.cloudgame.crash.strategy.ICrashStrategy;
import com.alibaba.cloudgame.crash.utils.AppUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ut.device.UTDevice;

/**
 * 奔溃上报类
 */
public final class AcgCrashReporter {
    private static final String CONFIG_NAME = "crash_remote_config";
    private static final String ENABLE_CRASH_REPORT = "enableCrashReport";
    private static final String CRASH_REPORT_LEVEL = "crashReportLevel";
    private static final String JAVA_CRASH_FILTER = "javaCrashFilter";
    private static final String NATIVE_CRASH_FILTER = "nativeCrashFilter";

    ///////////////////// Members ///////////////////////////

    static final AcgCrashReporter INSTANCE = new AcgCrashReporter();

    private AcgReporterContext mAcgReporterContext;
    private ICrashStrategy mCrashStrategy;
    private AcgCrashCatcherManager mCrashCatchManager;
    private AcgCrashSenderManager mCrashSenderManager;
    private AcgCrashStorageManager mAcgCrashStorageManager;

    /**
     * Mirrors the last enable or disable call; it is not read back from the strategy or the
     * catchers.
     */
    private boolean isEnable;

    private AcgCrashReporter() {

    }

    public static AcgCrashReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before crash capture works, because the catcher and strategy fields stay null until
     * here; each adapter instance calls it at most once.
     */
    public void initialize(Context context, String bizId, String productVersion) {

        LogUtil.d("AcgCrashReporter", "initialize crash sdk bizId=" + bizId);

        mAcgReporterContext = new AcgReporterContext(context);

        // step1 init utdid
        String utdid = UTDevice.getUtdid(context);
        mAcgReporterContext.setUtdid(utdid);
        mAcgReporterContext.setSdkVersion(productVersion);

        mAcgReporterContext.setBizId(bizId);
        // step2 init Strategy
        mCrashStrategy = new AcgCrashDefaultStrategy(mAcgReporterContext);
        // step3 init AcgCrshSenderManager
        mCrashSenderManager = new AcgCrashSenderManager(mAcgReporterContext, mCrashStrategy);

        // step4 init AcgCrashStorageManager
        mAcgCrashStorageManager = new AcgCrashStorageManager(context,
                AppUtil.getCurrentProcessNameByAppProcessInfo(mAcgReporterContext.getContext()));

        // step5 init AcgCrashCatcherManager
        mCrashCatchManager = new AcgCrashCatcherManager(mAcgReporterContext, mCrashSenderManager,
                mAcgCrashStorageManager, mCrashStrategy);

        // step6 init 远程配置文件
        String configJson = StorageTools.getPreference(mAcgReporterContext.getContext(), CONFIG_NAME);
        // Runs after all managers exist, so enable or disable reaches the catchers; with no saved
        // config it falls back to enable, so reporting starts switched on.
        updateCrashConfig(configJson);

        scanAll();
        sendAll();
    }

    /**
     * 开启崩溃上报
     */
    public void enable() {
        isEnable = true;
        if (mCrashCatchManager != null) {
            mCrashCatchManager.enable();
        }
        if (mCrashStrategy != null) {
            mCrashStrategy.enable();
        }
    }

    /**
     * 关闭崩溃上报
     */
    public void disable() {
        isEnable = false;
        if (mCrashCatchManager != null) {
            mCrashCatchManager.disable();
        }

        if (mCrashStrategy != null) {
            mCrashStrategy.disable();
        }
    }

    public boolean isEnable() {
        return isEnable;
    }

    /**
     * Also reached from outside through the adapter; before initialize the config is neither saved
     * nor applied to a strategy, and only the on/off switch takes effect.
     */
    public void updateCrashConfig(String configJson) {
        LogUtil.e("AcgCrashReporter", "configJson : " + configJson);
        // After initialize, a non-empty config is saved before parsing, so the next initialize
        // applies it again. Keys missing from the JSON leave their current setting unchanged.
        if (!TextUtils.isEmpty(configJson)) {
            if (mAcgReporterContext != null) {
                StorageTools.savePreference(mAcgReporterContext.getContext(), CONFIG_NAME, configJson);
            }
            JSONObject jsonObject = JSON.parseObject(configJson);
            if (jsonObject != null) {
                // step1 处理开关
                if (jsonObject.containsKey(ENABLE_CRASH_REPORT)) {
                    Boolean enableCrashReport = jsonObject.getBoolean(ENABLE_CRASH_REPORT);
                    if (enableCrashReport) {
                        enable();
                    } else {
                        disable();
                    }
                }

                if (mCrashStrategy != null) {
                    // step2 处理触警
                    if (jsonObject.containsKey(CRASH_REPORT_LEVEL)) {
                        int level = jsonObject.getIntValue(CRASH_REPORT_LEVEL);
                        mCrashStrategy.updateCrashLevel(level);
                    }

                    // step3 处理java crash 关键字过滤
                    if (jsonObject.containsKey(JAVA_CRASH_FILTER)) {
                        String javaCrashFilter = jsonObject.getString(JAVA_CRASH_FILTER);
                        // String.split drops trailing empty entries, so "a,b," yields ["a","b"],
                        // while an empty value yields one empty string.
                        String[] javaFilters = javaCrashFilter.split(",");
                        mCrashStrategy.setJavaCrashFilterStragegy(javaFilters);
                    }

                    // step4 处理native crash 关键字过滤
                    if (jsonObject.containsKey(NATIVE_CRASH_FILTER)) {
                        String nativeCrashFilter = jsonObject.getString(NATIVE_CRASH_FILTER);
                        String[] nativeFilters = nativeCrashFilter.split(",");
                        mCrashStrategy.setNativeCrashFilterStragegy(nativeFilters);
                    }
                }
            }
        } else {
            // A null or empty config means no remote setting exists, so reporting defaults to on,
            // and nothing is saved in this case.
            enable();
            LogUtil.e("AcgCrashReporter", "configJson is null : default open ");
        }
    }

    private void scanAll() {
        if (mCrashCatchManager != null) {
            mCrashCatchManager.doScan();
        }
    }

    private void sendAll() {
        // Called only from initialize, after the sender has been built, so the sender is never
        // null here.
        mCrashSenderManager.sendAllReport();
    }

    public void testNativeCrash() {
        if (mCrashCatchManager != null) {
            mCrashCatchManager.testNativeCrash();
        }
    }

    public String getHttpDNSInfo() {
        if (mCrashCatchManager != null) {
            return mCrashCatchManager.getHttpDNSInfo();
        }
        // Returns null before initialize, unlike the native wrapper's "not support" fallback.
        return null;
    }
}
