/*
 * Resolves the app-private tombstone directory where crash logs are kept and builds File handles
 * for log names inside it. The constructor ensures the directory exists as a directory.
 * getProcessTombstoneFile only builds a path and never creates the file.
 */
package com.alibaba.cloudgame.crash.storage;

import android.content.Context;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.crash.utils.AppUtil;

import java.io.File;

/**
 *@description:  崩溃日志存储辅助类
 */

public final class AcgCrashStorageManager {

    //上下文引用
    final Context mContext;
    //崩溃日志目录路径
    final String mCrashLogDirPath;
    //崩溃日志目录
    final File mProcessTombstoneDir;
    final String mProcessName;

    public AcgCrashStorageManager(Context context, String processName) {
        this.mContext = context;
        //保存日志目录
        mCrashLogDirPath = context.getDir("tombstone", Context.MODE_PRIVATE).getAbsolutePath();
        mProcessTombstoneDir = new File(mCrashLogDirPath);
        mProcessName = processName;
        // If a plain file sits at that path, it is deleted so that mkdirs can create the directory
        // in its place.
        if (mProcessTombstoneDir.exists() && mProcessTombstoneDir.isFile()) {
            mProcessTombstoneDir.delete();
        }
        mProcessTombstoneDir.mkdirs();
    }

    /**
     * 获取日志保存路径
     */
    public String getCrashLogDirPath() {
        LogUtil.d("AcgNativeCrashCatcher", "getCrashLogDirPath mCrashLogDirPath : " + mCrashLogDirPath);
        return mCrashLogDirPath;
    }

    /**
     * 获取日志目录下指定名称的日志文件
     * @param fileName 文件名，不能为空或包含路径分隔符
     */
    public File getProcessTombstoneFile(String fileName) {
        // Rejects names such as "a/b.log", so every returned file lies directly in the tombstone
        // directory.
        if (AppUtil.isBlank(fileName) || fileName.contains(File.separator)) {
            throw new IllegalArgumentException("file name can't not empty or contains " + File.separator);
        }
        File file = new File(mCrashLogDirPath + File.separator + fileName);
        LogUtil.d("AcgNativeCrashCatcher", "getProcessTombstoneFile  : " + mCrashLogDirPath + File.separator + fileName);
        return file;
    }
}
