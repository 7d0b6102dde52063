/*
 * Wraps a native crash-capture library. The class loads the "cg-paas" library once, when it is
 * initialized, and only on devices that pass isSupportCpuAbi. init picks a dump directory and
 * passes it to initNative. The other public methods call native functions and fall back to "not
 * support", or do nothing, when they can't. Every native call is guarded by the same ABI check and
 * a catch of Throwable, so a missing or failed library load shows up only as a printed stack
 * trace.
 */
package com.alibaba.cloudgame.breakpad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class AcgNativeCrash {
    private static final String ARM_ABI_V7A = "armeabi-v7a";
    private static final String ARM_ABI_V8A = "arm64-v8a";
    private static final String TAG = "AcgNativeCrash";

    static {
        if (isSupportCpuAbi()) {
            try {
                // A load failure is swallowed here, so later native calls throw and each wrapper's
                // catch absorbs the error.
                System.loadLibrary("cg-paas");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    private Context mContext;
    /**
     * Kept across calls, so once either init overload has set it, a later init(Context) reuses the
     * same directory.
     */
    private String mFileDirectoryName;

    public AcgNativeCrash() {
        // default
    }

    public void init(Context context) {
        mContext = context;
        // A directory set by init(Context, String) takes precedence. Otherwise the external cache
        // directory is used, or the internal one while external storage is unavailable.
        if (TextUtils.isEmpty(mFileDirectoryName)) {
            File file = mContext.getExternalCacheDir();
            if (file == null) {
                file = mContext.getCacheDir();
            }
            mFileDirectoryName = file.getAbsolutePath();
            Log.e(TAG, "defalut mFileDirectoryName : " + mFileDirectoryName);
        }
        if (isSupportCpuAbi()) {
            try {
                initNative(mFileDirectoryName);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * An empty dirName counts as unset, so init(Context) then falls back to a cache directory.
     */
    public void init(Context context, String dirName) {
        mFileDirectoryName = dirName;
        Log.e(TAG, "file : " + mFileDirectoryName);
        init(context);
    }

    /**
     * True only from API 19 on, and only when Build.CPU_ABI exactly equals one of the two ARM
     * names; for example "x86" gives false, so getCrashSDKVersion returns "not support".
     */
    private static boolean isSupportCpuAbi() {
        boolean isSupported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String cpuAbiType = Build.CPU_ABI;
            Log.e(TAG, "cpuAbiType : " + cpuAbiType);
            if (cpuAbiType.equals(ARM_ABI_V7A) || cpuAbiType.equals(ARM_ABI_V8A)) {
                isSupported = true;
            }
        }
        return isSupported;
    }

    public String getCrashSDKVersion() {
        if (isSupportCpuAbi()) {
            try {
                return getSdkVersion();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return "not support";
    }

    public String getSDKHttpDnsInfo() {
        if (isSupportCpuAbi()) {
            try {
                return getHttpDnsInfo();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return "not support";
    }

    public void mockNativeCrash() {
        if (isSupportCpuAbi()) {
            try {
                testNativeCrash();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    private native void initNative(String filePath);

    private native void testNativeCrash();

    private native String getHttpDnsInfo();

    private native String getSdkVersion();
}
