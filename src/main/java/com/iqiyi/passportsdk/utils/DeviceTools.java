/*
 * Builds and persists an identifier for the installation. getDeviceUuid first looks for a stored
 * uuid. If there is none, it gathers three inputs (IMEI or a hashed Wi-Fi MAC, the SIM serial and
 * ANDROID_ID), puts 64 random bits in hex in place of any that are unavailable, mixes their hash
 * codes into a UUID, appends a random UUID, and stores the MD5 hex of the result through
 * DeviceStorage. The static fields keep these inputs for the life of the process, so a later
 * generation in the same process reuses them.
 */
package com.iqiyi.passportsdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.passportsdk.storage.DeviceStorage;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

public class DeviceTools {

    private static String cachedDeviceId;
    private static String deviceId = "";
    private static String androidId = "";
    private static String serialNumber = "";

    /**
     * A 64-bit non-negative random value in hex without leading zeros, so the result has at most
     * 16 characters and can be shorter.
     */
    private static String randomHex() {
        SecureRandom random = new SecureRandom();
        return new BigInteger(64, random).toString(16);
    }

    public static String getDeviceUuid(Context context) {
            String uuid = DeviceStorage.getUuid(context);
            if (TextUtils.isEmpty(uuid)) {
                // The serial and ANDROID_ID helpers are called only for their effect on the static
                // fields; their return values are not used.
                deviceId = getDeviceId2(context);
                getSerialNumber(context);
                getAndroidId(context);
                if (deviceId == null || deviceId.isEmpty()) {
                    deviceId = randomHex();
                    Log.e("DeviceTools", "[Passport][Tools] 获取当前设备DEVICE_ID: " );
                }
                if (androidId == null || androidId.isEmpty()) {
                    androidId = randomHex();
                    Log.e("DeviceTools", "[Passport][Tools] 获取当前设备OPEN_UDID: " );
                }
                if (serialNumber == null || serialNumber.isEmpty()) {
                    serialNumber = randomHex();
                    Log.e("DeviceTools", "[Passport][Tools] 获取当前设备SERIAL_NUMBER: " );
                }
                // The androidId hash fills the high 64 bits, the deviceId hash is shifted into the
                // upper half of the low 64 bits, and the serial hash is ORed into the low 64 bits.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | serialNumber.hashCode());
                // The random part makes each generated uuid different even when the device inputs
                // are identical, which is why it is stored rather than recomputed.
                String deviceId2 = UUID.randomUUID().toString().replace("-", "");
                uuid = EncoderUtils.md5Hex(deviceUuid.toString().replace("-", "") + deviceId2);
                DeviceStorage.setUuid(context, uuid);
                Log.e("DeviceTools", "[Passport][Tools] 获取当前设备UUID: " + uuid);
            }
            // Callers get "passport" followed by the 32 hex digits of the stored MD5.
            return "passport" + uuid;
    }

    private static String getAndroidId(Context context) {
        if (androidId == null || androidId.isEmpty()) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null value, one particular fixed value, or a value shorter than 15 characters is
            // replaced with random hex.
            if (androidId == null || androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
                androidId = randomHex();
            }
        }
        return androidId == null ? randomHex() : androidId;
    }

    /**
     * Prefers the IMEI when it is readable, valid and not "0"; otherwise falls back to the MD5 of
     * the Wi-Fi MAC address.
     */
    private static String getDeviceId2(Context context) {
        if (!isInvalid(cachedDeviceId)) {
            return cachedDeviceId;
        }

        String deviceId = "";
        if (context != null) {
            deviceId = getImei(context);
            if (!isInvalid(deviceId) && !"0".equals(deviceId)) {
                cachedDeviceId = deviceId;
                return deviceId;
            }
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            String macAddress = wifiInfo.getMacAddress();
            if (!isInvalid(macAddress)) {
                deviceId = md5(macAddress);
            }
        }

        if (!isInvalid(deviceId)) {
            cachedDeviceId = deviceId;
        }

        if (!isInvalid(cachedDeviceId)) {
            deviceId = "";
            cachedDeviceId = "";
        }
        return deviceId;
    }

    private static String getImei(Context context) {
        String deviceId = "";
        if (context != null) {
            // The permission is checked for this process at run time; without it the IMEI stays
            // "".
            boolean readPhoneStateGranted = (context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED);
            if (readPhoneStateGranted) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            }
        }
        return deviceId;
    }

    /**
     * Treats null, "" and "null" in any letter case as invalid. For example "NULL" is invalid,
     * while "abcde" and "0" are valid, which is why the caller rejects "0" itself.
     */
    private static boolean isInvalid(String tmp) {
        if (tmp == null || "".equals(tmp) || "null".equals(tmp)) {
            return true;
        }
        if (tmp.length() > 4) {
            return false;
        }
        return tmp.equalsIgnoreCase("null");
    }

    /**
     * Returns 32 lowercase hex digits of the UTF-8 bytes, padding each byte to two digits; if
     * hashing throws, the input is returned unchanged.
     */
    private static String md5(String ss) {
        /*
         * MD5加密 32位小写
         */
        String result = ss;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(ss.getBytes("UTF-8"));
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & bytes[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & bytes[i]));
                }
            }
            result = sb.toString();
        } catch (Exception exception) {
        }
        return result;
    }

    private static void getSerialNumber(Context context) {
        // serialNumber starts as "", so the first call reads it, and later calls in the same
        // process keep the value already obtained.
        if (!serialNumber.isEmpty()) {
            return;
        }
        boolean readPhoneStateGranted = (context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED);
        if (readPhoneStateGranted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM serial may be null or empty; getDeviceUuid replaces such a value with random
            // hex.
            serialNumber = tm.getSimSerialNumber();
        } else {
            serialNumber = randomHex();
        }
    }

}
