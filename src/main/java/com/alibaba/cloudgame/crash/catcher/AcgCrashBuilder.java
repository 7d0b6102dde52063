/*
 * Turns a crash into a report file and an AcgCrashReport. Both build methods name the report from
 * its type, the current time and the process name, then ask the storage manager for the file. Java
 * crashes have their stack trace written through the inner writer classes, while native crashes
 * reuse an existing dump file by renaming it into place. The writer hierarchy splits the work: the
 * base class opens nothing, the file subclass opens the output stream, the concrete subclass
 * supplies the content, and print closes the stream afterwards.
 */
package com.alibaba.cloudgame.crash.catcher;

import android.content.Context;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.crash.AcgReporterContext;
import com.alibaba.cloudgame.crash.storage.AcgCrashStorageManager;
import com.alibaba.cloudgame.crash.utils.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * 组件构造者
 */
public class AcgCrashBuilder {
    private AcgReporterContext reporterContext;
    private AcgCrashStorageManager mAcgCrashStorageManager;

    public AcgCrashBuilder(AcgReporterContext reporterContext, AcgCrashStorageManager crashStorageManager) {
        this.reporterContext = reporterContext;
        this.mAcgCrashStorageManager = crashStorageManager;
    }

    /**
     * build completed crash report
     *
     * @param throwable
     * @param thread
     * @param extraInfo
     */
    public AcgCrashReport buildUncaughtExceptionReport(Throwable throwable, Thread thread, Map<String, Object> extraInfo) {

        // The report name combines the crash type, this timestamp and the current process name.
        // The storage manager places the file for the current process.
        final long reportTimestamp = System.currentTimeMillis();
        final String reportName = AcgCrashReport.buildReportName(AcgCrashReport.TYPE_JAVA, reportTimestamp,
                AppUtil.getCurrentProcessNameByAppProcessInfo(reporterContext.getContext()));
        final File reportFile = mAcgCrashStorageManager.getProcessTombstoneFile(reportName);

        // The writer finishes and closes the file before buildCrashReport receives it.
        new UncaughtExceptionBaseReportPrintWrite(reporterContext, reportName, reportTimestamp, reportFile, throwable, thread, extraInfo).print();
        return AcgCrashReport.buildCrashReport(this.reporterContext, AcgCrashReport.TYPE_JAVA, reportFile, thread);
    }

    public AcgCrashReport buildNativeCrashReport(File file, Thread thread) {
        final long reportTimestamp = System.currentTimeMillis();
        final String reportName = AcgCrashReport.buildReportName(AcgCrashReport.TYPE_NATIVE, reportTimestamp,
                AppUtil.getCurrentProcessNameByAppProcessInfo(reporterContext.getContext()));
        final File reportFile = mAcgCrashStorageManager.getProcessTombstoneFile(reportName);

        // Moves rather than copies the dump, so when the rename succeeds the input file no longer
        // exists under its old path.
        file.renameTo(reportFile);
        return AcgCrashReport.buildCrashReport(this.reporterContext, AcgCrashReport.TYPE_NATIVE, reportFile, thread);
    }

    /**
     * These are non-static inner classes, so instances can only be created through an
     * AcgCrashBuilder, as buildUncaughtExceptionReport does.
     */
    public abstract class BaseReportPrintWrite {
        Map<String, Object> mExtraInfo;
        Context mContext;
        AcgReporterContext mReporterContext;
        String mReportType;
        String mReportName;
        long mTimestamp;

        OutputStream mOutputStream;

        /**
         * 打印输入流，写完后关闭
         */
        public void print() {
            // Subclasses should only write in printContent; the stream is closed once, here, after
            // the content is done.
            printContent();
            AppUtil.closeQuietly(mOutputStream);
        }

        protected abstract void printContent();

        /**
         * print content to output stream
         *
         * @param content
         */
        protected void write(String content) {
            // Any exception, including one from a stream that failed to open and is still null, is
            // logged and dropped, so one failed write does not abort the report.
            try {
                byte[] bytes = content.getBytes("UTF-8");
                mFull += bytes.length;
                LogUtil.i("write.", content);
                mOutputStream.write(content.getBytes("UTF-8"));
                mWrite += bytes.length;
                mOutputStream.flush();
            } catch (Exception e) {
                LogUtil.e("write.", e.getMessage());
            }
        }

        /**
         * mFull counts the bytes attempted and mWrite the bytes written; a 120-byte chunk whose
         * write fails adds 120 to mFull and nothing to mWrite.
         */
        long mFull;
        long mWrite;
    }

    public abstract class BaseFileBaseReportPrintWrite extends BaseReportPrintWrite {
        File mReportFile;

        public BaseFileBaseReportPrintWrite(AcgReporterContext reporterContext, String reportName, String reportType, long timestamp, File reportFile, Map<String, Object> extraInfo) {
            mContext = reporterContext.getContext();
            mReporterContext = reporterContext;
            mReportName = reportName;
            mReportType = reportType;
            mTimestamp = timestamp;
            mReportFile = reportFile;
            mExtraInfo = extraInfo;

            // A null file leaves mOutputStream null, so later writes fail inside write's catch.
            if (mReportFile != null) {
                if (mReportFile.exists()) {
                    mReportFile.delete();

                }
                try {
                    mOutputStream = new FileOutputStream(mReportFile);
                } catch (FileNotFoundException e) {
                    LogUtil.e("create fileOutputStream.", e.getMessage());
                }
            }
        }
    }

    final class UncaughtExceptionBaseReportPrintWrite extends BaseFileBaseReportPrintWrite {
        Throwable mThrowable;
        Thread mThread;

        UncaughtExceptionBaseReportPrintWrite(AcgReporterContext reporterContext, String reportName, long timestamp, File reportFile,
                                              Throwable throwable, Thread thread, Map<String, Object> extraInfo) {
            super(reporterContext, reportName, AcgCrashReport.TYPE_JAVA, timestamp, reportFile, extraInfo);
            this.mThrowable = throwable;
            this.mThread = thread;
        }

        @Override
        protected void printContent() {
            ByteArrayOutputStream arrayOutputStream = null;
            try {
                arrayOutputStream = new ByteArrayOutputStream();
                // The trace goes to an in-memory buffer first, so it can be passed to write as one
                // string.
                mThrowable.printStackTrace(new PrintStream(arrayOutputStream));
                write(arrayOutputStream.toString());
            } catch (Exception e) {
                LogUtil.e("write throwable", e.getMessage());
            } finally {
                AppUtil.closeQuietly(arrayOutputStream);
            }
        }
    }
}
