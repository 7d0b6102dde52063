/*
 * Contract for delivering a crash report with a given send type.
 */
package com.alibaba.cloudgame.crash.sender;

import com.alibaba.cloudgame.crash.catcher.AcgCrashReport;

public interface IReportSender {
    boolean sendReport(AcgCrashSenderType sendType, AcgCrashReport report);
}
