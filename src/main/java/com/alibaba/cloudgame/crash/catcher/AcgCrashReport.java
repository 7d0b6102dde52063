/*
 * Describes one crash as a value object that the catchers build through buildCrashReport and that
 * the strategy and sender later read. The factory records the time, process and thread when the
 * report is created. The stack trace is not stored at that point. Instead, each getStacktrace call
 * reads it from the report file, clips it to a byte limit on a UTF-8 character boundary and caches
 * it for toString. The hit rule stays null until a strategy sets it through setHitCrashRule.
 */
package com.alibaba.cloudgame.crash.catcher;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.crash.AcgReporterContext;
import com.alibaba.cloudgame.crash.utils.AppUtil;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 *@description:  crash日志解析结构类，所有崩溃类型都将解析为此类，然后由上报模块实现相应上报业务逻辑
 *
 */
public class AcgCrashReport {

    public static final String TYPE_JAVA = "JavaCrash";
    public static final String TYPE_NATIVE = "NativeCrash";
    public static final String TYPE_ANR = "ANR";


    /**
     * Private, so instances come only from buildCrashReport.
     */
    private AcgCrashReport() {

    }

    private String mCrashType; // JavaCrash, NativeCrash, ANR
    private long mCrashTime; // timestamp

    private String mProcessName; // 进程名
    private long mProcessId; // 进程id

    private String mThreadName; // 线程名
    private long mThreadId; // 线程id

    private String mHitCrashRule; // 崩溃命中规则

    private File mReportFile; // 崩溃文件

    private String mStackTrace; // 崩溃日志
    /**
     * The limit is counted in bytes, not characters, and applies to the stack trace that
     * getStacktrace returns.
     */
    private final int CLIP_MAX_LEN = 1000000;

    /**
     * For a Java crash in process com.example this yields
     * PaaSCrashSDK_JavaCrash_<time>_com.example.log, where the time part is whatever
     * AppUtil.getGMT8Time formats from crashTime.
     */
    public static String buildReportName(String crashType, long crashTime, String processName) {
        return "PaaSCrashSDK" + "_" + crashType + "_" + AppUtil.getGMT8Time(crashTime) + "_" + processName + ".log";
    }



    public static AcgCrashReport buildCrashReport(AcgReporterContext acgReporterContext, String crashType, File reportFile, Thread thread) {
        AcgCrashReport acgCrashReport = new AcgCrashReport();
        acgCrashReport.mReporterContext = acgReporterContext;
        acgCrashReport.mReportFile = reportFile;
        acgCrashReport.mCrashType = crashType;
        // The crash time is taken when the report object is built, not when the crash file was
        // written.
        acgCrashReport.mCrashTime = System.currentTimeMillis();
        acgCrashReport.mProcessName = AppUtil.getCurrentProcessNameByAppProcessInfo(acgReporterContext.getContext());
        acgCrashReport.mProcessId = android.os.Process.myPid();
        acgCrashReport.mThreadName = thread.getName();
        acgCrashReport.mThreadId = thread.getId();


        return acgCrashReport;
    }

    public String getCrashType() {
        return mCrashType;
    }

    public String getProcessName() {
        return mProcessName;
    }

    public String getThreadName() {
        return mThreadName;
    }

    public void deleteReportFile() {
        if (mReportFile != null) {
            mReportFile.delete();
        }
    }

    /**
     * Rereads the whole file on every call and overwrites the cached mStackTrace, so toString only
     * includes a stack after this method has run at least once.
     */
    public String getStacktrace() {
        mStackTrace = AppUtil.readFully(mReportFile);
        if (mStackTrace.getBytes().length > CLIP_MAX_LEN) {
            mStackTrace = subClipBoardData(mStackTrace, CLIP_MAX_LEN);
            LogUtil.e("AcgCrashReport", "sendDataToRemote data is large data ： " + mStackTrace);
        }

        return mStackTrace;
    }

    /**
     * 字符串超出最大值的时候处理中文乱码
     *
     * @param msg 原始字符串
     * @param expectate 截取的最大字节数
     * @return 截取后的字符串，编码不支持时返回空字符串
     */
    private String subClipBoardData(String msg, int expectate) {
        String str = "";
        try {
            byte[] data = msg.getBytes("UTF-8");
            int count = 0;
            // 统计截断处落在多字节字符中间时，该字符已保留的字节数（后续字节形如10xxxxxx）
            for (int index = expectate; index > 0 && (data[index] & 0xC0) == 0x80; index--) {
                count++;
            }

            // Drops the bytes of the character that the cut splits, so it ends on a whole one.
            str = new String(data, 0, expectate - count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }

    public long getCrashTime() {
        return mCrashTime;
    }

    public String getHitCrashRule() {
        return mHitCrashRule;
    }

    public void setHitCrashRule(String hitCrashRule) {
        this.mHitCrashRule = hitCrashRule;
    }

    AcgReporterContext mReporterContext;

    /**
     * Serializes the fields with fastjson. stack_trace holds whatever getStacktrace last cached,
     * or null if it was never called, and the reporter context is not included.
     */
    @Override
    public String toString() {

        //拼装Json数据
        JSONObject json = new JSONObject();
        json.put("crash_type", mCrashType);
        json.put("crash_time", mCrashTime);
        json.put("process_name", mProcessName);
        json.put("process_id", mProcessId);
        json.put("thread_name", mThreadName);
        json.put("thread_id", mThreadId);
        json.put("hint_rule", mHitCrashRule);
        //将得到的崩溃数据添加进去
        json.put("stack_trace", mStackTrace);
        return json.toString();
    }
}
