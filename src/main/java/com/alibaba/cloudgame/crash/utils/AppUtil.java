/*
 * Stateless helpers for the crash code that find the current process and format time, and do small
 * file and string chores. The helpers that touch files or streams catch exceptions and return a
 * fallback instead of throwing.
 */
package com.alibaba.cloudgame.crash.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 崩溃组件的工具方法
 */
public final class AppUtil {

    /**
     * Private because every member is static.
     */
    private AppUtil() {
    }

    /**
     * Returns null when the running processes do not list this pid.
     */
    public static String getCurrentProcessNameByAppProcessInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, hence the check; a process is matched by pid
        // alone.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * 东八区时间，可用于文件名，例如 20240101080000123
     */
    public static String getGMT8Time(long time) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. The fixed
        // 17-digit width lets names sort by time, and Locale.US keeps the digits ASCII; for
        // example, time 0 gives 19700101080000000.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date(time));
    }

    /**
     * Reads the file as UTF-8. A missing or unreadable file gives "".
     */
    public static String readFully(File file) {
        try {
            // The whole file is loaded into memory at once.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean isBlank(String str) {
        // TextUtils.isEmpty covers null and the empty string; trim then makes whitespace-only
        // input such as "  " blank too.
        return TextUtils.isEmpty(str) || str.trim().isEmpty();
    }
}
