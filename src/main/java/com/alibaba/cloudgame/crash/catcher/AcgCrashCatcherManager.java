/*
 * Owns the Java and native crash catchers and gives them one shared AcgCrashBuilder, so both kinds
 * of report are named and stored the same way. enable and disable switch both catchers together,
 * while scanning, the test crash and the DNS info go only to the native catcher.
 */
package com.alibaba.cloudgame.crash.catcher;

import com.alibaba.cloudgame.crash.AcgReporterContext;
import com.alibaba.cloudgame.crash.sender.AcgCrashSenderManager;
import com.alibaba.cloudgame.crash.storage.AcgCrashStorageManager;
import com.alibaba.cloudgame.crash.strategy.ICrashStrategy;

/**
 * 上报接收管理
 */
public class AcgCrashCatcherManager {
    private AcgCrashJavaExceptionCatcher acgCrashJavaExceptionCatcher;
    private AcgCrashNativeCatcher acgCrashNativeCatcher;

    public AcgCrashCatcherManager(AcgReporterContext reporterContext, AcgCrashSenderManager sender,
                                  AcgCrashStorageManager crashStorageManager, ICrashStrategy crashStrategy) {

        // The builder is assigned before either catcher is created, because both catchers receive
        // it in their constructors.
        acgCrashBuilder = new AcgCrashBuilder(reporterContext, crashStorageManager);
        // step1 初始化java崩溃
        acgCrashJavaExceptionCatcher = new AcgCrashJavaExceptionCatcher(acgCrashBuilder, sender, crashStrategy);

        // step2 初始化native崩溃
        acgCrashNativeCatcher = new AcgCrashNativeCatcher(reporterContext.getContext(), acgCrashBuilder, crashStorageManager, sender, crashStrategy);
    }

    private AcgCrashBuilder acgCrashBuilder;

    public void enable() {
        if (acgCrashJavaExceptionCatcher != null) {
            acgCrashJavaExceptionCatcher.enable();
        }

        if (acgCrashNativeCatcher != null) {
            acgCrashNativeCatcher.enable();
        }
    }

    public void disable() {
        if (acgCrashJavaExceptionCatcher != null) {
            acgCrashJavaExceptionCatcher.disable();
        }

        if (acgCrashNativeCatcher != null) {
            acgCrashNativeCatcher.disable();
        }
    }

    public void doScan() {
        if (acgCrashNativeCatcher != null) {
            acgCrashNativeCatcher.doScan();
        }
    }

    public void testNativeCrash() {
        if (acgCrashNativeCatcher != null) {
            acgCrashNativeCatcher.testNativeCrash();
        }
    }

    public String getHttpDNSInfo() {
        if (acgCrashNativeCatcher != null) {
            return acgCrashNativeCatcher.getHttpDNSInfo();
        }
        // Only reached if the native catcher is missing; otherwise the native catcher's result is
        // passed through unchanged.
        return null;
    }
}
