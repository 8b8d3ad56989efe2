/*
 * Captures build, storage and telephony facts about the device and serializes them to a JSON
 * string. Build values are read when the single instance is created. The device id comes from the
 * context passed on that first call, and later calls ignore their context.
 */
package com.iqiyi.update;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(21)
public class DeviceInfo {

    public final String osVersion = System.getProperty("os.version") + " ("
            + Build.VERSION.INCREMENTAL + ")";
    public final int apiLevel = Build.VERSION.SDK_INT;
    public final String device = Build.DEVICE;
    public final String model = Build.MODEL;
    public final String product = Build.PRODUCT;
    public final String fingerprint = Build.FINGERPRINT;
    public final String manufacturer = Build.MANUFACTURER;
    public final String buildTags = Build.TAGS;
    public final String sdcardState = Environment.getExternalStorageState();

    /**
     * Below API 21 the pair of legacy ABI fields stands in for the supported ABI list.
     */
    public final String[] supportedAbis = Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS
            : new String[]{ Build.CPU_ABI, Build.CPU_ABI2};
    public final String imei;

    private static DeviceInfo instance;

    /**
     * Lazily creates the instance without locking, so the first caller's context decides the
     * stored device id.
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /**
     * Any failure, such as a missing telephony service or permission, is swallowed and yields the
     * empty string.
     */
    private static String readImei(Context context) {
        String imei = "";
        try {
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
        } catch (Throwable t) {
        }
        return imei;
    }

    private DeviceInfo(Context context) {
        imei = readImei(context);
    }

    public String toJson() {
        JSONObject obj = new JSONObject();
        try {

            obj.put("os_version", osVersion);
            obj.put("api_level", apiLevel);
            obj.put("device", device);
            obj.put("model", model);
            obj.put("product", product);
            obj.put("manufacturer", manufacturer);
            obj.put("fingerprint", fingerprint);
            obj.put("build_tags", buildTags);
            obj.put("sdcard_state", sdcardState);
            // The ABI array is copied into a list so it can be wrapped as a JSON array.
            ArrayList<String> abis = new ArrayList<String>(Arrays.asList(supportedAbis));
            obj.put("support_abis", new JSONArray(abis));
            obj.put("imei", imei);
        } catch (Exception e) {
        }
        // If an exception is thrown midway, the keys added so far are still returned.
        return obj.toString();
    }
}
