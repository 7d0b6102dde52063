/*
 * Sends crash reports through a DefaultReportSender built from the reporter context, choosing the
 * send type from the crash strategy at the time of each send.
 */
package com.alibaba.cloudgame.crash.sender;

import com.alibaba.cloudgame.crash.AcgReporterContext;
import com.alibaba.cloudgame.crash.catcher.AcgCrashReport;
import com.alibaba.cloudgame.crash.strategy.ICrashStrategy;

public class AcgCrashSenderManager {
    private IReportSender iReportSender;
    private ICrashStrategy mCrashStrategy;

    public AcgCrashSenderManager(AcgReporterContext context, ICrashStrategy crashStrategy) {
        this.iReportSender = new DefaultReportSender(context);
        this.mCrashStrategy = crashStrategy;
    }

    public void sendCrash(AcgCrashReport acgCrashReport) {
        // With no strategy there is no send type, so the report is dropped without being sent.
        if (this.mCrashStrategy != null) {
            AcgCrashSenderType sendType = this.mCrashStrategy.getCrashSendStragegy();
            this.iReportSender.sendReport(sendType, acgCrashReport);
        }

    }

    public void sendAllReport() {
    }
}
