/*
 * Decides for each crash report whether its stack trace contains a configured keyword, and which
 * sender type to use. Java and native crashes are matched against separate keyword lists, the
 * first hit is recorded on the report, and ANR reports never match. Reporting starts disabled
 * until enable is called. The sender type starts as SEND_ALL and changes only through
 * updateCrashLevel.
 */
package com.alibaba.cloudgame.crash.strategy;

import android.text.TextUtils;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.crash.AcgReporterContext;
import com.alibaba.cloudgame.crash.catcher.AcgCrashReport;
import com.alibaba.cloudgame.crash.sender.AcgCrashSenderType;

/**
 *@description:  对JavaCrash和NativeCrash进行过滤，默认过滤包含指定关键字的崩溃
 *
 */

public class AcgCrashDefaultStrategy implements ICrashStrategy {

    private boolean mEnableReport; // 崩溃上报开关
    private String TAG = "AcgCrashDefaultStrategy";
    /**
     * These package prefixes are matched by plain substring search, so any line of the trace that
     * mentions them counts as a hit.
     */
    private String[] javaCrashFilterArray = {
            "com.alibaba.cloudgame",
            "com.calbetra.agileplugin",
            "com.taobao.downloader",
            "com.ut.device",
            "com.jalrivio.engine",
            "com.alibaba.lancet"};

    /**
     * Library file names, matched the same way against the native crash text.
     */
    private String[] nativeCrashFilterArray = {
            "libcg.so",
            "libsls_producer.so",
            "libquiking.so",
            "libquikjs-android.so",
            "libcg-paas.so"};

    private AcgCrashSenderType mAcgCrashSenderType = AcgCrashSenderType.SEND_ALL; // 默认
    private AcgReporterContext mAcgReporterContext;

    public AcgCrashDefaultStrategy(AcgReporterContext acgReporterContext) {
        this.mAcgReporterContext = acgReporterContext;
    }

    /**
     * 用于标识是否启用崩溃上报
     */
    @Override
    public boolean isEnableCrashReport() {
        return mEnableReport;
    }

    @Override
    public void enable() {
        mEnableReport = true;
    }

    @Override
    public void disable() {
        mEnableReport = false;
    }

    /**
     * 设置Java崩溃过滤关键字数组
     */
    @Override
    public void setJavaCrashFilterStragegy(String[] filterArray) {
        // Replaces the whole list, so the default keywords no longer apply.
        javaCrashFilterArray = filterArray;
    }

    /**
     * 设置Native崩溃过滤关键字数组
     */
    @Override
    public void setNativeCrashFilterStragegy(String[] filterArray) {
        nativeCrashFilterArray = filterArray;
    }

    /**
     * 获取发送事件类型，默认发送所有事件类型
     */
    @Override
    public AcgCrashSenderType getCrashSendStragegy() {
        return mAcgCrashSenderType;
    }

    /**
     * 日志是否命中过滤规则，命中时记录命中的规则
     */
    @Override
    public boolean isFilterCrash(AcgCrashReport report) {

        if (report != null) {
            switch (report.getCrashType()) {
                case AcgCrashReport.TYPE_JAVA:
                    // Reading the stack here loads the report file and caches it on the report,
                    // which later gives toString its stack_trace.
                    String javaCrash = report.getStacktrace();
                    if (!TextUtils.isEmpty(javaCrash)) {
                        // Array order decides which rule is recorded when several keywords appear.
                        // For example, a trace naming both com.alibaba.cloudgame and
                        // com.taobao.downloader records com.alibaba.cloudgame.
                        for (String filter : javaCrashFilterArray) {
                            if (javaCrash.contains(filter)) {
                                report.setHitCrashRule(filter);
                                return true;
                            }
                        }
                    }

                    break;
                case AcgCrashReport.TYPE_NATIVE:
                    String nativeCrash = report.getStacktrace();
                    if (!TextUtils.isEmpty(nativeCrash)) {
                        for (String filter : nativeCrashFilterArray) {
                            if (nativeCrash.contains(filter)) {
                                report.setHitCrashRule(filter);
                                return true;
                            }
                        }
                    }
                    break;
                // ANR reports are never matched against any keyword, so for them the method falls
                // through to false.
                case AcgCrashReport.TYPE_ANR:
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void updateCrashLevel(int level) {
        // Level 0 maps to SEND_ALL, 1 to SEND_STACK and 2 to SEND_CRASH_EVENT. Any other level
        // keeps the current type, which is still logged below.
        switch (level) {
            case 0:
                mAcgCrashSenderType = AcgCrashSenderType.SEND_ALL;
                break;
            case 1:
                mAcgCrashSenderType = AcgCrashSenderType.SEND_STACK;
                break;
            case 2:
                mAcgCrashSenderType = AcgCrashSenderType.SEND_CRASH_EVENT;
                break;
        }

        LogUtil.d(TAG, "reportLevel : " + mAcgCrashSenderType.getDescribe());
    }
}
