/*
 * Wraps PrefHelper with typed getters and setters, one fixed key per setting, each getter
 * supplying a default when the key is absent. The setters for uid, nickname, token, authcookie,
 * appId and versionUpdateTime also record their key in an in-memory list, so that clean removes
 * just those values. Other settings are never recorded and survive clean: recent-dial count,
 * contact-name display, database name, push ids and switches, phone brand and debug switch.
 */
package com.iqiyi.openqiju.sharedpreference;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PrefUtils {
    public static final String TAG = "PrefUtils";

    /**
     * Keys written through the recording setters since the class was loaded. It lives only in
     * memory, so after a process restart it starts empty and clean removes nothing stored earlier.
     * Each recording set call appends again, so the same key can appear more than once.
     */
    private static List<String> listKeys = new ArrayList<String>();
    /**
     * Removes every recorded key through PrefHelper, then empties the list, so a second call does
     * nothing until a recording setter runs again.
     */
    public static void clean(Context context){
        for (String key: listKeys){
            PrefHelper.remove(context, key);
        }
        listKeys.clear();
    }

    public static void setUid(Context context, long uid){
        listKeys.add("uid");
        PrefHelper.putLong(context, "uid", uid);
    }

    /**
     * Returns 0 when no uid has been stored.
     */
    public static long getUid(Context context){
        return PrefHelper.getLong(context, "uid", 0L);
    }

    public static void setNickname(Context context, String nick) {
        listKeys.add("nickname");
        PrefHelper.putString(context, "nickname", nick);
    }

    public static String getNickname(Context context) {
        return PrefHelper.getString(context, "nickname", "");
    }

    public static void setToken(Context context, String token) {
        listKeys.add("token");
        PrefHelper.putString(context, "token", token);
    }

    public static String getToken(Context context) {
        return PrefHelper.getString(context, "token", "");
    }

    public static void setAuthcookie(Context context, String authcookie) {
        listKeys.add("authcookie");
        PrefHelper.putString(context, "authcookie", authcookie);
    }

    public static String getAuthcookie(Context context) {
        return PrefHelper.getString(context, "authcookie", "");
    }

    /**
     * Recorded, so clean resets it and getAppId then falls back to 0.
     */
    public static void setAppId(Context context, int appId) {
        listKeys.add("appId");
        PrefHelper.putInt(context, "appId", appId);

    }

    public static int getAppId(Context context) {
        return PrefHelper.getInt(context, "appId", 0);
    }

    /**
     * Not recorded, so this value outlives clean. The count is kept as a string, and
     * SettingActivity parses it when saving.
     */
    public static void setRecentlyNum(Context context, String number){
        PrefHelper.putString(context, "recently", number);
    }

    public static String getRecentlyNum(Context context) {
        // Defaults to the string "2" when unset, which SettingActivity shows as the initial count.
        return PrefHelper.getString(context, "recently", "2");
    }

    public static void setShowContactName(Context context, boolean isShow) {
        PrefHelper.putBoolean(context, "showContactName", isShow);
    }

    public static boolean getShowContactName(Context context) {
        // Defaults to true, so contact names show until the user turns them off.
        return PrefHelper.getBoolean(context, "showContactName", true);
    }

    public static String getCurrentDbName(Context context) {
        return PrefHelper.getString(context, "CURRENT_DB_NAME", "");
    }

    public static void setCurrentDbName(Context context, String data) {
        PrefHelper.putString(context, "CURRENT_DB_NAME", data);
    }
    
    public static void setAppIdForMiPush(Context context, String appIdForMiPush) {
        PrefHelper.putString(context, "appIdForMiPush", appIdForMiPush);
    }
    
    public static String getAppIdForMiPush(Context context) {
        return PrefHelper.getString(context, "appIdForMiPush", "");
    }
    
    public static void setAppKeyForMiPush(Context context, String appKeyForMiPush) {
        PrefHelper.putString(context, "appKeyForMiPush", appKeyForMiPush);
    }
    
    public static String getAppKeyForMiPush(Context context) {
        return PrefHelper.getString(context, "appKeyForMiPush", "");
    }

    public static void setVersionUpdateTime(Context context, Long ntpTimeInterval) {
        // Recorded, unlike the push and debug settings, so after clean getVersionUpdateTime
        // returns 0.
        listKeys.add("versionUpdateTime");
        PrefHelper.putLong(context, "versionUpdateTime", ntpTimeInterval);
    }

    public static Long getVersionUpdateTime(Context context) {
        return PrefHelper.getLong(context, "versionUpdateTime", 0L);
    }

    public static void setDebugSwitch(Context context, boolean debugOn) {
        PrefHelper.putBoolean(context, "debugSwitch", debugOn);
    }

    public static boolean getDebugSwitch(Context context) {
        return PrefHelper.getBoolean(context, "debugSwitch", false);
    }

    public static void setPhoneBrand(Context context, String phoneBrand) {
        PrefHelper.putString(context, "phoneBrand", phoneBrand);
    }

    public static String getPhoneBrand(Context context) {
        return PrefHelper.getString(context, "phoneBrand", "");
    }

    public static void setTokenForHuaweiPush(Context context, String token) {
        PrefHelper.putString(context, "tokenForHuaweiPush", token);
    }

    public static String getTokenForHuaweiPush(Context context) {
        return PrefHelper.getString(context, "tokenForHuaweiPush", "");
    }

    public static void setPushServiceOn(Context context, boolean on) {
        PrefHelper.putBoolean(context, "pushServiceOn", on);
    }

    public static boolean getPushServiceOn(Context context) {
        // Defaults to on. SettingActivity writes false here whenever system notifications are
        // disabled.
        return PrefHelper.getBoolean(context, "pushServiceOn", true);
    }
}
