/*
 * Reads and writes single values in one private preference file named "hydra_preference", and
 * every getter and setter reaches it through getPreferences.
 */
package com.renvaza.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PreferenceUtils {
    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static SharedPreferences getPreferences(Context context) {
        return getNamedPreferences(context, "hydra_preference");
    }

    public static SharedPreferences getNamedPreferences(Context context, String name) {
        // An empty or null name selects the app's default preferences instead. Mode 0 is
        // Context.MODE_PRIVATE.
        if (TextUtils.isEmpty(name)) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
        return context.getSharedPreferences(name, 0);
    }

    /**
     * defaultValue is returned when the key is absent.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // commit() writes to disk before it returns, so each setter blocks its caller. Its boolean
        // result is not passed on.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void setLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }
}
