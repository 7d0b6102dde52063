/*
 * Calls plugin-framework methods by reflection, looking each one up by name on the runtime class
 * of the given Application or Activity, so callers need no compile-time link to those classes.
 * Every accessor swallows failures. Plugin-info lookups return false or null, host and activity
 * lookups fall back to the argument itself, and the type checks return false. No state is kept, so
 * each call repeats the reflective lookup. Update checks go through Redirect instead: they pass
 * the plugin name to a host method and parse its string reply.
 */
package com.calbetra.agileplugin.component;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.calbetra.agileplugin.redirect.Redirect;
import com.calbetra.agileplugin.update.UpdateResult;

import java.lang.reflect.Method;
import java.util.Map;

public class AgilePluginRuntime {
    public static boolean isPluginOptStartUp(Context application) {
        boolean isOptStartUp = false;
        try {

            // getMethod finds only public methods, inherited ones included, so a class without a
            // public getPluginInfo throws NoSuchMethodException and the result stays false.
            Method getPluginInfo = application.getClass().getMethod("getPluginInfo");
            getPluginInfo.setAccessible(true);
            Map<String, Object> pluginInfo = (Map<String, Object>) getPluginInfo.invoke(application);
            // If the key is missing, the null value fails to unbox, and the exception is caught so
            // the method returns false; a non-Boolean value fails the same way.
            isOptStartUp = (boolean) pluginInfo.get("is_opt_startup");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOptStartUp;
    }

    public static Object getPluginInfo(Application application, String key) {
        try {
            Method getPluginInfo = application.getClass().getMethod("getPluginInfo");
            getPluginInfo.setAccessible(true);
            Map<String, Object> pluginInfo = (Map<String, Object>) getPluginInfo.invoke(application);
            // Null comes back both when the key is absent and when the lookup fails, so callers
            // cannot tell these cases apart.
            return pluginInfo.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PackageInfo getPackageInfo(Application application) {
        try {
            Method getPackageInfo = application.getClass().getMethod("getPackageInfo");
            getPackageInfo.setAccessible(true);
            return (PackageInfo) getPackageInfo.invoke(application);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Application getHostApplication(Application application) {
        try {
            Method getHostApplication = application.getClass().getMethod("getHostApplication");
            getHostApplication.setAccessible(true);
            return (Application) getHostApplication.invoke(application);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning the argument on failure lets callers always use the result as an Application,
        // whether or not a wrapper exposes a host.
        return application;
    }

    public static Activity getPluginActivity(Activity activity) {
        try {
            Method getPluginActivity = activity.getClass().getMethod("getPluginActivity");
            // Unlike the Application accessors, there is no setAccessible call here, so only a
            // public method that is also accessible succeeds.
            return (Activity) getPluginActivity.invoke(activity);
        } catch (Exception e) {
            Log.d("APlugin", "no getPluginActivity method: "
                    + activity.getClass().getName());
        }
        return activity;
    }

    public static Activity getRealActivity(Activity activity) {
        try {
            Method getRealActivity = activity.getClass().getMethod("getRealActivity");
            return (Activity) getRealActivity.invoke(activity);
        } catch (Exception e) {
            Log.d("APlugin", "no getRealActivity method: "
                    + activity.getClass().getName());
        }
        return activity;
    }

    public static boolean isPluginActivity(Activity activity) {
        try {
            Method getActivityType = activity.getClass().getMethod("getActivityType");
            // A null or non-Integer return makes this cast throw, and the catch treats that as a
            // non-plugin activity.
            int type = (int) getActivityType.invoke(activity);
            // 1: plugin activity
            return type == 1;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isProxyActivity(Activity activity) {
        try {
            Method getActivityType = activity.getClass().getMethod("getActivityType");
            int type = (int) getActivityType.invoke(activity);
            // 2: proxy activity
            return type == 2;
        } catch (Exception ex) {
            return false;
        }
    }

    public static UpdateResult checkUpdate() {
        String updateResult = (String) Redirect.invokeHostMethod("update_plugin", Redirect.getPluginName());
        // How the host's string reply is turned into a result, including a null reply, is left to
        // UpdateResult.create.
        return UpdateResult.create(updateResult);
    }
}
