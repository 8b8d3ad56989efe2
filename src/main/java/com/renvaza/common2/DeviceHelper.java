/*
 * Builds the identity values a client reports to its servers. Fixed SDK and build strings are
 * combined with the installed app's version name, read from the package manager, into one
 * full-version label. createDeviceParams bundles these into an Identity with a device ID from
 * AccountManager and the URL-encoded device model. No state is kept between calls.
 */
package com.renvaza.common2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renvaza.config.AccountManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceHelper {

    public static String getSdkVersion(){
        return "3.2.65";
    }

    public static String getAppVersionName(Context cxt) {
        // The "-1" placeholder is returned when the package lookup throws NameNotFoundException,
        // so callers get a string rather than an exception.
        String appVersionName = "-1";
        try {
            PackageManager packageManager = cxt.getPackageManager();
            // Flags of 0 request only the basic PackageInfo, which is enough to read versionName.
            PackageInfo packageInfo = packageManager.getPackageInfo(cxt.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersionName;
    }

    /**
     * Plain holder for the five values built by createDeviceParams; its fields are public and can
     * be changed after construction.
     */
    public static class Identity {
        public String platform;
        public String deviceId;
        public String appVersion;
        public String sdkVersion;
        public String deviceModel;
        public Identity(String platform, String deviceId, String appVersion, String sdkVersion, String deviceModel) {
            this.platform = platform;
            this.deviceId = deviceId;
            this.appVersion = appVersion;
            this.sdkVersion = sdkVersion;
            this.deviceModel = deviceModel;
        }
    }

    public static Identity createDeviceParams(Context cxt) {
        final String deviceId = AccountManager.getInstance().getDeviceId(cxt);
        final String appVersionName = getAppVersionName(cxt);
        final String sdkVersion = getSdkVersion();
        String deviceModel;
        try {
            // Build.MODEL is URL-encoded so the value can be placed in a URL; for example a model
            // "Pixel 4" becomes "Pixel+4", because URLEncoder writes a space as "+".
            deviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            deviceModel = "Unknow";
        }

        return new Identity("android", deviceId, appVersionName, sdkVersion, deviceModel);
    }

    public static String getBuildType() {
        return "release";
    }

    public static String getBuildTime() {
        return "2020-03-09 20:26";
    }

    public static String getCommitHash() {
        return "9fec6e5";
    }

    public static String getFullVersion() {
        // The parts are joined as sdk-buildType-buildTime(commit), with the commit in parentheses
        // at the end.
        return getSdkVersion() + "-" + getBuildType()
                + "-" + getBuildTime() + "(" + getCommitHash() +")";
    }
}
