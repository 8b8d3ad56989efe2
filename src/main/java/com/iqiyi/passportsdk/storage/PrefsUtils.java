/*
 * Reads and writes strings in the app's default SharedPreferences file, and picks either that file
 * or a named private one.
 */
package com.iqiyi.passportsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefsUtils {

    public static String getString(Context context, String key, String defValue) {
        return getDefaultPrefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously and blocks the caller until the write finishes; its boolean
        // result is ignored.
        getDefaultPrefs(context).edit().putString(key, value).commit();
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return getPrefs(context, null);
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        // A null or empty name selects the default preferences file instead of a named one.
        if (TextUtils.isEmpty(name)) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }
}
