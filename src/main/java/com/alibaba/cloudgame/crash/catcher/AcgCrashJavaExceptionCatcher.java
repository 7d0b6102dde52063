/*
 * Installs itself as the process-wide default uncaught exception handler while enabled. On a crash
 * it has the builder write a report, and deletes that report unless the strategy's isFilterCrash
 * accepts it. It sends accepted reports when reporting is enabled, then passes the crash on to the
 * handler that was installed before it, if there was one.
 */
package com.alibaba.cloudgame.crash.catcher;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.crash.sender.AcgCrashSenderManager;
import com.alibaba.cloudgame.crash.strategy.ICrashStrategy;

import java.util.HashMap;

/**
 * 捕获java崩溃
 */
public class AcgCrashJavaExceptionCatcher implements Thread.UncaughtExceptionHandler {
    private static String TAG = "AcgUncaughtExceptionCatcher";
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    private ICrashStrategy mCrashStrategy;
    private AcgCrashBuilder mReportBuilder;
    private AcgCrashReport mAcgCrashReport;
    private AcgCrashSenderManager mAcgCrashSenderManager;
    /**
     * volatile, so a flag change made on one thread is seen by the thread that later crashes.
     */
    private volatile boolean enable;

    public AcgCrashJavaExceptionCatcher(AcgCrashBuilder reportBuilder, AcgCrashSenderManager sender, ICrashStrategy crashStrategy) {
        mAcgCrashSenderManager = sender;
        mCrashStrategy = crashStrategy;
        mReportBuilder = reportBuilder;
    }

    public void enable() {
        // The guard stops a second enable from saving this catcher as its own predecessor, which
        // would make uncaughtException call itself.
        if (!enable) {
            // 获取系统默认的UncaughtException处理器
            mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // 设置该CrashHandler为程序的默认处理器
            Thread.setDefaultUncaughtExceptionHandler(this);
            enable = true;
        }

        LogUtil.d(TAG, "enable");
    }

    public void disable() {
        if (enable) {
            // Puts back the handler that enable saved, or none when there was none.
            // 恢复系统默认的UncaughtException处理器
            Thread.setDefaultUncaughtExceptionHandler(mDefaultUncaughtExceptionHandler);

            enable = false;
        }
        LogUtil.d(TAG, "disable");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        LogUtil.e(TAG, e.getMessage());
        HashMap<String, Object> extraInfo = new HashMap<String, Object>();
        try {
            // step1 build crash report
            mAcgCrashReport = mReportBuilder.buildUncaughtExceptionReport(e, t, extraInfo);
            LogUtil.d(TAG, "crashReport.getReportContent : " + mAcgCrashReport.getStacktrace());

            //step2 进行防触警过滤
            if (!mCrashStrategy.isFilterCrash(mAcgCrashReport)) {
                mAcgCrashReport.deleteReportFile();
            } else {
                LogUtil.d(TAG, "hit filter rule : " + mAcgCrashReport.getHitCrashRule() + " : " + mCrashStrategy.isEnableCrashReport());
                // step3 信息上报
                if (mAcgCrashSenderManager != null && mCrashStrategy.isEnableCrashReport()) {
                    mAcgCrashSenderManager.sendCrash(mAcgCrashReport);
                    LogUtil.d(TAG, "send success");
                } else {
                    LogUtil.e(TAG, "not send");
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Runs after any Exception from building or sending has been caught, so the previous
        // handler still gets the crash; with no previous handler the method just returns.
        if (mDefaultUncaughtExceptionHandler != null) {
            LogUtil.d(TAG, "mDefaultUncaughtExceptionHandler.uncaughtException exclude!!!");
            mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
        }
    }
}
