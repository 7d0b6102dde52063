/*
 * Finds native crash logs and hands them to the report pipeline. The constructor makes sure the
 * crash log directory exists and gives the same path to the native handler, so logs it writes
 * there are the ones doScan later reads. doScan does nothing until enable() has been called. Each
 * scan deletes entries that are not readable native logs, then passes each remaining log to
 * sendNativeCrash. That method builds a report, checks it against the strategy's filter, and sends
 * it through the sender manager only when reporting is enabled.
 */
package com.alibaba.cloudgame.crash.catcher;

import android.content.Context;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.breakpad.AcgNativeCrash;
import com.alibaba.cloudgame.crash.sender.AcgCrashSenderManager;
import com.alibaba.cloudgame.crash.storage.AcgCrashStorageManager;
import com.alibaba.cloudgame.crash.strategy.ICrashStrategy;

import java.io.File;
import java.io.FileFilter;

public class AcgCrashNativeCatcher {
    private final String TAG = "AcgNativeCrashCatcher";
    /**
     * Volatile so that a change made by enable or disable on one thread is seen by doScan running
     * on another.
     */
    private volatile boolean enable;
    /**
     * A directory entry counts as a native crash log only if its name ends with this suffix.
     */
    private final String JNI_TAG = "NativeCrash.log";
    private Context mContext;
    private AcgCrashBuilder mReportBuilder;
    private AcgCrashSenderManager mAcgCrashSenderManager;
    private ICrashStrategy mCrashStrategy;
    private String mCrashLogsDirPath;
    private File mCrashLogsFile;
    private AcgNativeCrash mAcgNativeCrash;

    public AcgCrashNativeCatcher(Context context, AcgCrashBuilder reportBuilder, AcgCrashStorageManager storageManager, AcgCrashSenderManager senderManager, ICrashStrategy crashStrategy) {
        this.mContext = context;
        this.mReportBuilder = reportBuilder;
        this.mCrashStrategy = crashStrategy;
        this.mAcgCrashSenderManager = senderManager;
        this.mCrashLogsDirPath = storageManager.getCrashLogDirPath();
        LogUtil.d(TAG, "mAcgCrashsdkLogsDirPath : " + this.mCrashLogsDirPath);
        // If the directory is missing it is created with any missing parents, because the native
        // handler and doScan both rely on this path.
        this.mCrashLogsFile = new File(this.mCrashLogsDirPath);
        if (!this.mCrashLogsFile.exists()) {
            this.mCrashLogsFile.mkdirs();
        }

        this.mAcgNativeCrash = new AcgNativeCrash();
        // Initialised with the same directory that doScan lists, which ties the writer of the logs
        // to their reader.
        this.mAcgNativeCrash.init(this.mContext, this.mCrashLogsDirPath);
        LogUtil.d(TAG, "default cache dir : " + this.mCrashLogsDirPath);
        LogUtil.d(TAG, "native crash mAcgCrashsdkLogsDirPath : " + this.mCrashLogsDirPath);
    }

    public void enable() {
        if (!this.enable) {
            this.enable = true;
        }

        LogUtil.d(TAG, "enable");
    }

    public void disable() {
        if (this.enable) {
            this.enable = false;
        }

        LogUtil.d(TAG, "disable");
    }

    /**
     * Builds a report from one log file on the current thread. A report that is null or does not
     * hit the filter is discarded, and its file is deleted when the report exists. A report that
     * hits the filter is sent only if a sender manager exists and the strategy enables reporting;
     * otherwise it is neither sent nor deleted here.
     */
    private void sendNativeCrash(File nativeLogFile) {
        LogUtil.d(TAG, "sendNativeCrash jniLogFile is :" + nativeLogFile.getAbsolutePath());
        AcgCrashReport acgCrashReport = this.mReportBuilder.buildNativeCrashReport(nativeLogFile, Thread.currentThread());
        LogUtil.d(TAG, "mCrashStrategy.isFilterCrash() : " + this.mCrashStrategy.isFilterCrash(acgCrashReport));
        if (acgCrashReport != null && this.mCrashStrategy.isFilterCrash(acgCrashReport)) {
            LogUtil.e(TAG, "hit filter rule : " + acgCrashReport.getHitCrashRule() + " : " + this.mCrashStrategy.isEnableCrashReport());
            if (this.mAcgCrashSenderManager != null && this.mCrashStrategy.isEnableCrashReport()) {
                this.mAcgCrashSenderManager.sendCrash(acgCrashReport);
                LogUtil.e(TAG, "send success");
            } else {
                LogUtil.e(TAG, "not send");
            }
        } else {
            LogUtil.d(TAG, "miss hit filter rule : ");
            if (acgCrashReport != null) {
                acgCrashReport.deleteReportFile();
            }
        }

    }

    public void doScan() {
        LogUtil.d(TAG, "doScan enable is " + this.enable);
        if (this.enable) {
            long startTime = System.currentTimeMillis();

            try {
                LogUtil.d(TAG, "mAcgCrashsdkLogsDir : " + this.mCrashLogsFile.getAbsolutePath());
                LogUtil.d(TAG, "mAcgCrashsdkLogsDir.exists : " + this.mCrashLogsFile.exists());
                if (this.mCrashLogsFile.exists()) {
                    // The filter has a side effect: any entry without the suffix, or one that
                    // cannot be read, is deleted while the directory is being listed.
                    File[] files = this.mCrashLogsFile.listFiles(new FileFilter() {
                        public boolean accept(File file) {
                            LogUtil.d(TAG, "accept file : " + file.getAbsolutePath());
                            if (file.getName().endsWith(JNI_TAG) && file.canRead()) {
                                return true;
                            } else {
                                file.delete();
                                return false;
                            }
                        }
                    });
                    // listFiles returns null when the path is not a directory or an I/O error
                    // occurs, so both null and empty skip the loop.
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; ++i) {
                            File file = files[i];
                            LogUtil.d(TAG, "doScan jniLogFile is :" + file.getAbsolutePath());
                            this.sendNativeCrash(file);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtil.d(TAG, "doScan find native log" + " complete elapsed time:" + (System.currentTimeMillis() - startTime) + ".ms");
        } else {
            LogUtil.e(TAG, "doscan fail, enable is false!");
        }

    }

    public void testNativeCrash() {
        this.mAcgNativeCrash.mockNativeCrash();
    }

    public String getHttpDNSInfo() {
        // Returns null when no native handler is present instead of throwing.
        if (this.mAcgNativeCrash != null) {
            return this.mAcgNativeCrash.getSDKHttpDnsInfo();
        } else {
            return null;
        }
    }
}
