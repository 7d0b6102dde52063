/*
 * Routes context, activity, resource and string lookups for an android.app.Fragment. The Redirect
 * plugin-mode flag picks one of two paths: a reflective call to the fragment's underscore-prefixed
 * public method (for example _getResources for getResources), or the plain framework call when
 * init has not run.
 */
package com.calbetra.agileplugin.redirect;

import android.content.Context;
import android.content.res.Resources;

public class Fragment {
    public static Context getContext(android.app.Fragment fragment) {
        if (Redirect.isPluginMode()) {
            // getMethod finds only public methods, inherited ones included. If _getContext is
            // absent or throws, the result is null, not the framework value.
            return (Context) Redirect.invokeMethod(fragment, "_getContext");
        } else {
            return fragment.getContext();
        }
    }

    public static android.app.Activity getActivity(android.app.Fragment fragment) {
        if (Redirect.isPluginMode()) {
            return (android.app.Activity) Redirect.invokeMethod(fragment, "_getActivity");
        } else {
            return fragment.getActivity();
        }
    }

    public static Resources getResources(android.app.Fragment fragment) {
        if (Redirect.isPluginMode()) {
            return (Resources) Redirect.invokeMethod(fragment, "_getResources");
        } else {
            return fragment.getResources();
        }
    }

    public static CharSequence getText(android.app.Fragment fragment, int resId) {
        if (Redirect.isPluginMode()) {
            // The Class array {int.class} picks the int overload; the boxed resId in the Object
            // array is unboxed when the method is invoked.
            return (CharSequence) Redirect.invokeMethod(fragment, "_getText", new Object[]{resId}, new java.lang.Class[]{int.class});
        } else {
            return fragment.getText(resId);
        }
    }

    public static String getString(android.app.Fragment fragment, int resId) {
        if (Redirect.isPluginMode()) {
            return (String) Redirect.invokeMethod(fragment, "_getString", new Object[]{resId}, new java.lang.Class[]{int.class});
        } else {
            return fragment.getString(resId);
        }
    }

    public static String getString(android.app.Fragment fragment, int resId, Object... formatArgs) {
        if (Redirect.isPluginMode()) {
            // Both values go into one Object array: resId for the int slot, and formatArgs kept
            // whole for the Object[] slot.
            return (String) Redirect.invokeMethod(fragment, "_getString", new Object[]{resId, formatArgs}, new java.lang.Class[]{int.class, Object[].class});
        } else {
            return fragment.getString(resId, formatArgs);
        }
    }

}
