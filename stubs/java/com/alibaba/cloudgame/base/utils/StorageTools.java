// Stand-in for the host's storage helper: string values in the app's SharedPreferences.
package com.alibaba.cloudgame.base.utils;

import android.content.Context;

public class StorageTools {
    private static final String PREFS = "cloudgame_storage";

    public static String getPreference(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void savePreference(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
