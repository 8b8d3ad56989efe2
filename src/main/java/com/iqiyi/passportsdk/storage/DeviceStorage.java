/*
 * Stores device and client identifiers as strings in the default SharedPreferences through
 * PrefsUtils, under one fixed key per value. Getters supply a fallback when nothing is stored: ""
 * for most values, Build.DEVICE for the device name, and a generated passport id for the device
 * id. Each setter also appends its key name to the static keys list, which grows by one entry per
 * call, duplicates included.
 */
package com.iqiyi.passportsdk.storage;

import android.content.Context;
import android.os.Build;

import com.iqiyi.passportsdk.utils.DeviceTools;

import java.util.ArrayList;
import java.util.List;

public class DeviceStorage {

    private static List<String> keys = new ArrayList<>();

    /**
     * Returns the stored value without the "passport" prefix; "" means none has been generated
     * yet, which DeviceTools relies on.
     */
    public static String getUuid(Context ctx) {
        return PrefsUtils.getString(ctx, "uuid", "");
    }

    public static void setUuid(Context ctx, String uuid) {
        keys.add("uuid");
        PrefsUtils.putString(ctx, "uuid", uuid);
    }

    public static void setDeviceId(Context context, String deviceId) {
        keys.add("deviceId");
        PrefsUtils.putString(context, "deviceId", deviceId);
    }

    public static String getDeviceId(Context context) {
        // Java evaluates the fallback before the lookup, so DeviceTools.getDeviceUuid runs on
        // every call even when a deviceId is stored. On the first such call it also generates and
        // saves a uuid.
        return PrefsUtils.getString(context, "deviceId", DeviceTools.getDeviceUuid(context));
    }

    public static void setAgentType(Context context, String agentType) {
        keys.add("agentType");
        PrefsUtils.putString(context, "agentType", agentType);
    }

    public static String getAgentType(Context context) {
        return PrefsUtils.getString(context, "agentType", "");
    }

    public static void setPtid(Context context, String ptid) {
        keys.add("ptid");
        PrefsUtils.putString(context, "ptid", ptid);
    }

    public static String getPtid(Context context) {
        return PrefsUtils.getString(context, "ptid", "");
    }

    public static void setDeviceName(Context context, String deviceName) {
        keys.add("deviceName");
        PrefsUtils.putString(context, "deviceName", deviceName);
    }

    public static String getDeviceName(Context context) {
        return PrefsUtils.getString(context, "deviceName", Build.DEVICE);
    }

    public static void setDeviceType(Context context, String deviceType) {
        keys.add("deviceType");
        PrefsUtils.putString(context, "deviceType", deviceType);
    }

    public static String getDeviceType(Context context) {
        return PrefsUtils.getString(context, "deviceType", "");
    }
}
