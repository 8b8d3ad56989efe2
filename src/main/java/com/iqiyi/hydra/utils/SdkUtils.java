/*
 * Collects a description of the device for the SDK. getSdkOptions bundles the platform name
 * "android", an id from getDeviceId, the app version code from getAppVersion and the URL-encoded
 * Build.MODEL into an SdkOptions holder.
 */
package com.iqiyi.hydra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class SdkUtils {
    public static class SdkOptions {
        public String platform;
        public String uid;
        public String version;
        public String model;

        public SdkOptions(String platform, String uid, String version, String model) {
            this.platform = platform;
            this.uid = uid;
            this.version = version;
            this.model = model;
        }
    }

    /**
     * Builds a UUID from hashes rather than returning any raw id. The most significant half comes
     * from the ANDROID_ID hash. The least significant half is the device id hash shifted up 32
     * bits and OR'd with the SIM serial hash. Prefixing each value with "" turns a null into the
     * text "null", so hashing always has a string to work on.
     */
    public static String getDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);

        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UUID deviceUUID = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

        return deviceUUID.toString();
    }

    /**
     * Returns the manifest versionCode, or -1 when the package manager cannot find this app's own
     * package.
     */
    public static int getAppVersion(Context context) {
        int curentAppVersion;

        try {
            PackageInfo localVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            curentAppVersion = localVersion.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            curentAppVersion = -1;
            e.printStackTrace();
        }
        return curentAppVersion;
    }

    public static SdkOptions getSdkOptions(Context context) {
        String platform = "android";
        String uid = getDeviceId(context);
        String version = Integer.toString(getAppVersion(context));
        // The fallback "Unknow" remains only if encoding throws, which Java's required UTF-8
        // support makes unexpected. Encoding turns any spaces in the model name into "+".
        String model = "Unknow";

        try {
            model = URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new SdkOptions(platform, uid, version, model);
    }
}
