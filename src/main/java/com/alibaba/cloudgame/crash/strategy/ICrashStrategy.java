/*
 * Declares what a crash strategy provides: turning reporting on or off, taking Java and native
 * crash filter lists, picking a sender type, and deciding whether each report is filtered out.
 */
package com.alibaba.cloudgame.crash.strategy;

import com.alibaba.cloudgame.crash.catcher.AcgCrashReport;
import com.alibaba.cloudgame.crash.sender.AcgCrashSenderType;

public interface ICrashStrategy {

    void enable();

    void disable();

    void setJavaCrashFilterStragegy(String[] filterStragegy);

    void setNativeCrashFilterStragegy(String[] filterStragegy);

    AcgCrashSenderType getCrashSendStragegy();

    boolean isFilterCrash(AcgCrashReport acgCrashReport);

    void updateCrashLevel(int crashLevel);

    boolean isEnableCrashReport();
}
