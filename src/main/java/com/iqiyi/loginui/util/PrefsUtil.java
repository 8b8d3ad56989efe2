/*
 * Saves and reads the auth cookie in the app's default SharedPreferences. The public pair fixes
 * the key, and the private helpers resolve which preferences file to use, picking the default file
 * when no name is given.
 */
package com.iqiyi.loginui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefsUtil {
    ///////////////个人配置/////////////////////////////////////////////////////////////////

    private static final String KEY_AUTH_COOKIE = "pp_authcookie";

    public static void saveAuthCookie(Context context,String authcookie) {
        putString2(context,KEY_AUTH_COOKIE, authcookie);
    }

    public static String getAuthCookie(Context context) {
        // Gives an empty string until a cookie has been saved.
        return getString3(context,KEY_AUTH_COOKIE, "");
    }


    ///////////////基础方法///////////////////////////////////////////////////////////
    /**
     * 从默认SharedPreferences读取字符串
     *
     */
    public static String getString3(Context context,String key, String defaultValue) {
        SharedPreferences sp = getDefaultPreferences(context);
        defaultValue = sp.getString(key, defaultValue);
        return defaultValue;
    }

    /**
     * 向默认SharedPreferences保存字符串
     *
     * @param value 要保存的值
     */
    private static void putString2(Context context,String key, String value) {
        SharedPreferences sPreferences = getDefaultPreferences(context);
        // commit() writes synchronously and blocks the calling thread until the value is stored,
        // and its boolean result is ignored here.
        sPreferences.edit().putString(key, value).commit();
    }

    private static SharedPreferences getDefaultPreferences(Context context) {
        return getPreferences(context,null);
    }

    private static SharedPreferences getPreferences(Context context,String name) {
        // A null or empty name selects the default preferences file, and any other name opens a
        // private named file.
        return TextUtils.isEmpty(name) ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
