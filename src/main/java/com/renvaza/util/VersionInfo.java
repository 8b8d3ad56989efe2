/*
 * Returns fixed version, build type, build time and commit strings, and joins them as
 * version-buildType-buildTime(commit), the same format as DeviceHelper.getFullVersion.
 */
package com.renvaza.util;

public class VersionInfo {

    public static String getVersion() {
        return "3.2.65";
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
        return getVersion() + "-" + getBuildType()
                    + "-" + getBuildTime() + "(" + getCommitHash() +")";
    }
}
