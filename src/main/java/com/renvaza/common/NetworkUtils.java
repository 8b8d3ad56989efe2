/*
 * Describes the active network in three forms: a coarse connection type, a fine code per mobile
 * technology, and a display name such as an SSID or 2G/3G/4G. Every method reads
 * ConnectivityManager's active NetworkInfo afresh. It compares getType() with Android's 1 for
 * Wi-Fi, 0 for mobile and 9 for Ethernet, and getSubtype() with the telephony network-type
 * numbers. The NETWORK_ codes are mutable statics set in the static initializer, so they hold
 * their final values before any method runs.
 */
package com.renvaza.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class NetworkUtils {
    public static int NETWORK_1XRTT = 0;
    public static int NETWORK_CDMA = 0;
    public static int NETWORK_CDMA2000 = 0;
    public static int NETWORK_EDGE = 0;
    public static int NETWORK_EHRPD = 0;
    public static int NETWORK_IDEN = 0;
    public static int NETWORK_EVDO_0 = 0;
    public static int NETWORK_EVDO_A = 0;
    public static int NETWORK_EVDO_B = 0;
    public static int NETWORK_GPRS = 0;
    public static int NETWORK_HSDPA = 0;
    public static int NETWORK_HSPA = 0;
    public static int NETWORK_HSPAP = 0;
    public static int NETWORK_HSUPA = 0;
    public static int NETWORK_LTE = 0;
    /**
     * NETWORK_NONE is not reassigned below, so it stays 0. That is the same value
     * getConnectionType uses for "not connected".
     */
    public static int NETWORK_NONE = 0;
    public static int NETWORK_TD_SCDMA = 0;
    public static int NETWORK_UMTS = 0;
    public static int NETWORK_UNRECOGNIZED = 0;
    public static int NETWORK_WCDMA = 0;
    public static int NETWORK_WIFI = 0;

    static {
        // Wi-Fi is 1 and the mobile technologies run from 3 to 20. No constant takes 2, and -1
        // marks a mobile subtype that matched nothing.
        NETWORK_WIFI = 1;
        NETWORK_GPRS = 3;
        NETWORK_EDGE = 4;
        NETWORK_CDMA = 5;
        NETWORK_1XRTT = 6;
        NETWORK_IDEN = 7;
        NETWORK_UMTS = 8;
        NETWORK_EVDO_0 = 9;
        NETWORK_EVDO_A = 10;
        NETWORK_HSDPA = 11;
        NETWORK_HSUPA = 12;
        NETWORK_HSPA = 13;
        NETWORK_EVDO_B = 14;
        NETWORK_EHRPD = 15;
        NETWORK_HSPAP = 16;
        NETWORK_LTE = 17;
        NETWORK_TD_SCDMA = 18;
        NETWORK_WCDMA = 19;
        NETWORK_CDMA2000 = 20;
        NETWORK_UNRECOGNIZED = -1;
    }

    // 1 = Wi-Fi, 2 = mobile, 3 = Ethernet, -1 = other connection, 0 = not connected
    public static int getConnectionType(Context context) {
        // Example: a connected LTE network has type 0 and returns 2, and a connected Ethernet link
        // returns 3.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return 0;
        }
        if (activeNetworkInfo.getType() == 1) {
            return 1;
        }
        if (activeNetworkInfo.getType() == 0) {
            return 2;
        }
        if (activeNetworkInfo.getType() == 9) {
            return 3;
        }
        return -1;
    }

    public static void setUsePermanentMobileData(Context context, boolean enabled) {
        // This only records the preference; no method in this class reads it back.
        PreferenceUtils.setBoolean(context, "usePermanentMobileData", enabled);
    }

    /**
     * Returns NETWORK_NONE (0) when there is no service, no active network or no connection. Wi-Fi
     * returns 1, and the mobile subtypes map one to one onto the NETWORK_ codes.
     */
    public static int getNetworkCode(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager == null) {
            return NETWORK_NONE;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return NETWORK_NONE;
        }
        if (activeNetworkInfo.isConnected()) {
            // Stays NETWORK_NONE, and is returned, for a connected network that is neither Wi-Fi
            // nor mobile, such as Ethernet.
            int code = NETWORK_NONE;
            DebugLog.log("network typename:" + activeNetworkInfo.getTypeName());
            DebugLog.log("network extrainfo:" + activeNetworkInfo.getExtraInfo());
            DebugLog.log("network subtypeName:" + activeNetworkInfo.getSubtypeName());
            DebugLog.log("network state:" + activeNetworkInfo.getState().name());
            if (activeNetworkInfo.getType() == 1) {
                return NETWORK_WIFI;
            }
            if (activeNetworkInfo.getType() != 0) {
                return code;
            }
            // Example: subtype 13 returns NETWORK_LTE (17), and subtype 3 returns NETWORK_UMTS
            // (8).
            switch (activeNetworkInfo.getSubtype()) {
                case 1:
                    return NETWORK_GPRS;
                case 2:
                    return NETWORK_EDGE;
                case 3:
                    return NETWORK_UMTS;
                case 4:
                    return NETWORK_CDMA;
                case 5:
                    return NETWORK_EVDO_0;
                case 6:
                    return NETWORK_EVDO_A;
                case 7:
                    return NETWORK_1XRTT;
                case 8:
                    return NETWORK_HSDPA;
                case 9:
                    return NETWORK_HSUPA;
                case 10:
                    return NETWORK_HSPA;
                case 11:
                    return NETWORK_IDEN;
                case 12:
                    return NETWORK_EVDO_B;
                case 13:
                    return NETWORK_LTE;
                case 14:
                    return NETWORK_EHRPD;
                case 15:
                    return NETWORK_HSPAP;
                default:
                    // For subtypes outside 1 to 15, the subtype name is matched without regard to
                    // case against three known names.
                    if (activeNetworkInfo.getSubtypeName().equalsIgnoreCase("TD-SCDMA")) {
                        return NETWORK_TD_SCDMA;
                    }
                    if (activeNetworkInfo.getSubtypeName().equalsIgnoreCase("WCDMA")) {
                        return NETWORK_WCDMA;
                    }
                    if (activeNetworkInfo.getSubtypeName().equalsIgnoreCase("CDMA2000")) {
                        return NETWORK_CDMA2000;
                    }
                    return NETWORK_UNRECOGNIZED;
            }
        }
        return NETWORK_NONE;
    }

    /**
     * Returns the extra info only for a connected Wi-Fi network; every other case gives null.
     */
    public static String getNetworkExtraInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager == null) {
            return null;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return null;
        }
        if (activeNetworkInfo.isConnected()) {
            DebugLog.log("network extrainfo:" + activeNetworkInfo.getExtraInfo());
            if (activeNetworkInfo.getType() == 1) {
                return activeNetworkInfo.getExtraInfo();
            }
        }
        return null;
    }

    public static String getWifiSsid(Context context) {
        // A null or empty SSID becomes an empty string; any other SSID is returned exactly as the
        // system reports it.
        String ssid = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getSSID();
        if (!TextUtils.isEmpty(ssid)) {
            return ssid;
        }
        return "";
    }

    public static String getNetworkName(Context context) {
        String subtypeName;
        // Keeps "Unknow" when nothing below overwrites it, for example when a non-Wi-Fi network
        // exists but is disconnected.
        String name = "Unknow";
        // Wi-Fi is detected through getConnectionType, so a connected Wi-Fi network is named by
        // its SSID.
        if (getConnectionType(context) == 1) {
            name = getWifiSsid(context);
        } else {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                name = "None";
            }
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == 0) {
                    subtypeName = activeNetworkInfo.getSubtypeName();
                    // Groups the subtype numbers that getNetworkCode maps one by one. GPRS, EDGE,
                    // CDMA, 1xRTT and iDEN give 2G, LTE gives 4G, and the rest of 1 to 15 give 3G.
                    switch (activeNetworkInfo.getSubtype()) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 11:
                            name = "2G";
                            break;
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 14:
                        case 15:
                            name = "3G";
                            break;
                        case 13:
                            name = "4G";
                            break;
                        default:
                            // A subtype outside the list counts as 3G only if its name is one of
                            // the three also checked in getNetworkCode.
                            if (!subtypeName.equalsIgnoreCase("TD-SCDMA") && !subtypeName.equalsIgnoreCase("WCDMA")
                                    && !subtypeName.equalsIgnoreCase("CDMA2000")) {
                                name = "Unknow";
                                break;
                            }
                            name = "3G";
                            break;
                    }
                } else if (activeNetworkInfo.getType() == 9) {
                    name = "Ethernet";
                } else {
                    name = "Unknow";
                }
            }
        }
        DebugLog.log("Network Detail : [" + name + "].");
        return name;
    }
}
