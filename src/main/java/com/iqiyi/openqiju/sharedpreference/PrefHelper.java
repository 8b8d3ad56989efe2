/*
 * Reads and writes typed values in one private SharedPreferences file, named by PREF_NAME, opening
 * it through the given Context on every call, so callers need no instance or setup. Each put and
 * remove opens its own editor and calls apply(), which updates the in-memory copy at once and
 * writes to disk in the background. A get right after a put in the same process therefore sees the
 * new value.
 */
package com.iqiyi.openqiju.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed get/put over the app's one SharedPreferences file, used by PrefUtils and UserPrefs.
 */
public class PrefHelper {
    /**
     * Every key lives under this file name, so renaming it leaves all earlier stored values
     * unreachable.
     */
    public static final String PREF_NAME = "qiju_preference";

    /**
     * Android keeps one SharedPreferences instance per file name in a process, so calling this
     * each time reuses the same object.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The default comes back only when the key is absent; a key stored under another type makes
     * the getter throw ClassCastException.
     */
    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    /**
     * Removing a key that was never stored changes nothing.
     */
    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
