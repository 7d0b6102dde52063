/*
 * Holds plugin state taken from the Application during init: its resources, plus a plugin info map
 * and package info that are read through reflective calls on the application. It can also build a
 * table of process-name substitutions. isPluginMode() stays false until init completes, and that
 * flag decides whether the Fragment helpers use reflection. The remaining helpers wrap reflective
 * calls, log any failure and return null; invokeHostMethod forwards named calls to a bridge object
 * stored in the plugin info map.
 */
package com.calbetra.agileplugin.redirect;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.agileplugin.component.AgilePluginRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Redirect {
    /**
     * Both flags are set at the end of init: one blocks a second init, the other switches the
     * redirect helpers into plugin mode.
     */
    private static boolean sHasInit;
    private static boolean sInPluginMode;
    private static Application sApplication;
    private static Resources sResources;
    /**
     * Raw map returned by the application's getPluginInfo. If that call fails it stays null, and
     * the three boolean readers then report false.
     */
    private static Map sPluginInfo;
    private static PackageInfo sPackageInfo;
    /**
     * Built only by parseProcessMapping, which init runs only when dynamic_proxy_enable is true;
     * otherwise it stays null.
     */
    private static Map<String, String> sProcessMapping;

    static boolean isPluginMode() {
        return sInPluginMode;
    }

    /**
     * Synchronized and runs once: later calls return at once, even with a different application.
     * Each reflective read fails on its own, so a missing getPackageInfo still leaves the plugin
     * info loaded.
     */
    public synchronized static void init(Application application) {
        if (sHasInit) {
            return;
        }
        sApplication = application;
        sResources = application.getResources();
        try {
            sPluginInfo = (Map) application.getClass().getMethod("getPluginInfo").invoke(sApplication);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sPackageInfo = (PackageInfo) application.getClass().getMethod("getPackageInfo").invoke(sApplication);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must follow both reflective reads, because the mapping uses the plugin info flags and
        // the package's component lists.
        if (isDynamicProxyEnable()) {
            parseProcessMapping();
        }
        // Plugin mode is turned on whether or not the reflective reads succeeded.
        sHasInit = true;
        sInPluginMode = true;
    }

    public static Application getApplication() {
        return sApplication;
    }

    static Application getHostApplication() {
        return AgilePluginRuntime.getHostApplication(sApplication);
    }

    static Context getContext() {
        return sApplication;
    }

    static Resources getResources() {
        return sResources;
    }

    public static PackageInfo getPackageInfo() {
        return sPackageInfo;
    }

    static boolean isPluginOptStartUp() {
        if (sPluginInfo == null) {
            return false;
        }
        Object value = sPluginInfo.get("is_opt_startup");
        // Only a Boolean true counts; a missing key reads as false.
        return value != null && (boolean) value;
    }

    static boolean isThirdPlugin() {
        if (sPluginInfo == null) {
            return false;
        }
        Object value = sPluginInfo.get("is_third_plugin");
        return value != null && (boolean) value;
    }

    public static boolean isDynamicProxyEnable() {
        if (sPluginInfo == null) {
            return false;
        }
        Object value = sPluginInfo.get("dynamic_proxy_enable");
        return value != null && (boolean) value;
    }

    private static Object getAgilePluginBridge() {
        if (sPluginInfo == null) {
            return null;
        }
        return sPluginInfo.get("agile_plugin_bridge");
    }

    public static String getPluginName() {
        if (sPluginInfo == null) {
            return "";
        }
        Object value = sPluginInfo.get("agile_plugin_name");
        return value != null ? (String) value : "";
    }

    static Object getPluginInfo(String key) {
        // Requires init to have loaded the plugin info map.
        return sPluginInfo.get(key);
    }

    /**
     * Returns the real process paired with a name from dynamic_processes, or the name unchanged.
     * It needs the mapping that parseProcessMapping builds.
     */
    static String reviseProcessName(String originProcessName) {
        if (sProcessMapping.containsKey(originProcessName)) {
            Log.e("APlugin", "revise process: " + originProcessName + ", to: " + sProcessMapping.get(originProcessName));
            return sProcessMapping.get(originProcessName);
        }
        return originProcessName;
    }

    /**
     * Pairs each name in dynamic_processes with a declared process, by position. Names are
     * gathered from activities, services, providers and receivers, skipping empty names,
     * duplicates and names equal to the component's package name. For example, pkg:b and pkg:a
     * sort to [pkg:a, pkg:b]; for a third plugin the package name goes first, giving [pkg, pkg:a,
     * pkg:b], so d0 maps to pkg and d1 to pkg:a.
     */
    private static void parseProcessMapping() {
        Log.e("APlugin", "parse process mapping process..");
        sProcessMapping = new HashMap<>();
        try {
            // 先从 AndroidManifest.xml 中查找出所有进程名。为了多次保持一致性，需要做排序
            List<String> alphabetProcesses = new ArrayList<>();
            if (sPackageInfo.activities != null) {
                for (ActivityInfo activityInfo : sPackageInfo.activities) {
                    if (!TextUtils.isEmpty(activityInfo.processName)
                            && !activityInfo.processName.equals(activityInfo.packageName)
                            && !alphabetProcesses.contains(activityInfo.processName)) {
                        alphabetProcesses.add(activityInfo.processName);
                    }
                }
            }
            if (sPackageInfo.services != null) {
                for (ServiceInfo serviceInfo : sPackageInfo.services) {
                    if (!TextUtils.isEmpty(serviceInfo.processName)
                            && !serviceInfo.processName.equals(serviceInfo.packageName)
                            && !alphabetProcesses.contains(serviceInfo.processName)) {
                        alphabetProcesses.add(serviceInfo.processName);
                    }
                }
            }
            if (sPackageInfo.providers != null) {
                for (ProviderInfo providerInfo : sPackageInfo.providers) {
                    if (!TextUtils.isEmpty(providerInfo.processName)
                            && !providerInfo.processName.equals(providerInfo.packageName)
                            && !alphabetProcesses.contains(providerInfo.processName)) {
                        alphabetProcesses.add(providerInfo.processName);
                    }
                }
            }
            if (sPackageInfo.receivers != null) {
                for (ActivityInfo activityInfo : sPackageInfo.receivers) {
                    if (!TextUtils.isEmpty(activityInfo.processName)
                            && !activityInfo.processName.equals(activityInfo.packageName)
                            && !alphabetProcesses.contains(activityInfo.processName)) {
                        alphabetProcesses.add(activityInfo.processName);
                    }
                }
            }
            Collections.sort(alphabetProcesses);
            if (isThirdPlugin()) {
                // 默认进程需要在第一位
                alphabetProcesses.add(0, sPackageInfo.packageName);
            }
            Object[] dynamicProcesses = (Object[]) sPluginInfo.get("dynamic_processes");
            if (dynamicProcesses != null) {
                // Stops at the shorter list; extra dynamic names stay unmapped, and
                // reviseProcessName returns them as given.
                for (int i = 0; i < dynamicProcesses.length && i < alphabetProcesses.size(); i++) {
                    sProcessMapping.put((String) dynamicProcesses[i], alphabetProcesses.get(i));
                }
            }
        } catch (Exception e) {
            // An exception, such as one from a null package info, keeps the pairs already stored.
            // The map is empty if the failure comes before the last loop.
            e.printStackTrace();
        }
    }

    /**
     * getMethod sees only public methods, inherited ones included. Any lookup or invocation
     * failure, including one thrown by the target, is logged and returned as null.
     */
    static Object invokeMethod(Object obj, String methodName) {
        try {
            return obj.getClass().getMethod(methodName).invoke(obj);
        } catch (Exception e) {
            Log.e("APlugin", "invoke method: " + methodName + " fail, clazz is " + obj.getClass(), e);
            return null;
        }
    }

    static Object invokeMethod(Object obj, String methodName, Object[] args, java.lang.Class<?>[] classes) {
        try {
            return obj.getClass().getMethod(methodName, classes).invoke(obj, args);
        } catch (Exception e) {
            Log.e("APlugin", "invoke method: " + methodName + " fail, clazz is " + obj.getClass(), e);
            return null;
        }
    }

    static Object invokeStaticMethod(java.lang.Class<?> clazz, String methodName) {
        try {
            return clazz.getMethod(methodName).invoke(null);
        } catch (Exception e) {
            Log.e("APlugin", "invoke static method: " + methodName + " fail, clazz is " + clazz, e);
            return null;
        }
    }

    static Object invokeStaticMethod(java.lang.Class<?> clazz, String methodName, Object[] args, java.lang.Class<?>[] classes) {
        try {
            // With no arguments, the classes array is ignored and the no-parameter method is used.
            if (args.length == 0) {
                return clazz.getMethod(methodName).invoke(null);
            }
            return clazz.getMethod(methodName, classes).invoke(null, args);
        } catch (Exception e) {
            Log.e("APlugin", "invoke static method: " + methodName + " fail, clazz is " + clazz, e);
            return null;
        }
    }

    /**
     * Calls invoke(String, Object[]) on the bridge taken from the plugin info. getDeclaredMethod
     * searches only the bridge's own class, and setAccessible allows a non-public method. params
     * arrives as one array. The result is null when there is no bridge, when the call fails, or
     * when the host returns null.
     */
    public static Object invokeHostMethod(String methodName, Object... params) {
        try {
            Object bridge = getAgilePluginBridge();
            if (bridge == null) {
                return null;
            }
            Method method = bridge.getClass().getDeclaredMethod("invoke", String.class, Object[].class);
            method.setAccessible(true);
            return method.invoke(bridge, methodName, params);
        } catch (Exception e) {
            Log.e("APlugin", "invoke host method: " + methodName + " fail. ", e);
            return null;
        }
    }
}
