/*
 * Returns three device fields for the statistics: the IMEI read from the DeviceInfo singleton, a
 * random UUID that is generated once and then kept in this app's private shared preferences, and
 * the network type turned into a string.
 */
package com.iqiyi.falcon.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.iqiyi.update.DeviceInfo;
import com.melvarex.util.NetworkTypes;

import java.util.UUID;

/**
 * Device fields of the install statistics: the IMEI, a random id kept for this install, and the
 * current network type.
 */
public class DeviceUtils {
    private static final String PREFS = "falcon_device";
    private static final String KEY_UUID = "uuid";

    public static String getIMEI(Context context) {
        return DeviceInfo.getInstance(context).imei;
    }

    /**
     * Synchronized so that two first calls cannot each generate and store a different id; after
     * the first call, every call reads back the stored value.
     */
    public static synchronized String getOrCreateUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String getCurrentNetwork(Context context) {
        return String.valueOf(NetworkTypes.getNetworkType(context));
    }
}
