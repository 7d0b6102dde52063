package com.calbetra.agileplugin.redirect;

import android.content.Context;
import android.content.res.Resources;

public class DialogFragment {
    public static Context getContext(android.app.DialogFragment fragment) {
        if (Redirect.isPluginMode()) {
            // Redirect logs any reflective failure and returns null, so in plugin mode each of
            // these methods can return null instead of the fragment's value.
            return (Context) Redirect.invokeMethod(fragment, "_getContext");
        } else {
            return fragment.getContext();
        }
    }

    public static android.app.Activity getActivity(android.app.DialogFragment fragment) {
        if (Redirect.isPluginMode()) {
            return (android.app.Activity) Redirect.invokeMethod(fragment, "_getActivity");
        } else {
            return fragment.getActivity();
        }
    }

    public static Resources getResources(android.app.DialogFragment fragment) {
        if (Redirect.isPluginMode()) {
            return (Resources) Redirect.invokeMethod(fragment, "_getResources");
        } else {
            return fragment.getResources();
        }
    }

    public static CharSequence getText(android.app.DialogFragment fragment, int resId) {
        if (Redirect.isPluginMode()) {
            // resId is boxed into the argument array, and the int.class entry selects the int
            // parameter; Method.invoke unboxes it for the call.
            return (CharSequence) Redirect.invokeMethod(fragment, "_getText", new Object[]{resId}, new java.lang.Class[]{int.class});
        } else {
            return fragment.getText(resId);
        }
    }

    public static String getString(android.app.DialogFragment fragment, int resId) {
        if (Redirect.isPluginMode()) {
            return (String) Redirect.invokeMethod(fragment, "_getString", new Object[]{resId}, new java.lang.Class[]{int.class});
        } else {
            return fragment.getString(resId);
        }
    }

    public static String getString(android.app.DialogFragment fragment, int resId, Object... formatArgs) {
        if (Redirect.isPluginMode()) {
            // formatArgs is placed whole as one element, so it fills the single Object[]
            // parameter. For example, getString(f, id, 3, "x") passes {id, {3, "x"}}.
            return (String) Redirect.invokeMethod(fragment, "_getString", new Object[]{resId, formatArgs}, new java.lang.Class[]{int.class, Object[].class});
        } else {
            return fragment.getString(resId, formatArgs);
        }
    }

}
