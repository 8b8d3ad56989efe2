/*
 * Sorts the device's active network into one of the integer codes below, using Android's
 * ConnectivityManager. A Wi-Fi network maps directly. A mobile network is matched first by its
 * TelephonyManager subtype, then by a case-insensitive subtype name for subtypes the switch does
 * not list. No service, no active network, or a disconnected network gives NET_NONE. A connected
 * network that is neither Wi-Fi nor mobile also gives NET_NONE, while an unmatched mobile network
 * gives NET_UNKNOWN.
 */
package com.telvelia.sdk.model.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkTypeUtils {
    /**
     * These are the codes getNetworkType returns. The switch turns each TelephonyManager subtype
     * into one of these fields, so callers compare results against these fields. NET_NONE (0)
     * means no usable connection; NET_UNKNOWN (-1) means a connected mobile network of an
     * unrecognised kind.
     */
    public static int NET_NONE = 0;
    public static int NET_WIFI = 1;
    public static int NET_GPRS = 3;
    public static int NET_EDGE = 4;
    public static int NET_CDMA = 5;
    public static int NET_1XRTT = 6;
    public static int NET_IDEN = 7;
    public static int NET_UMTS = 8;
    public static int NET_EVDO_0 = 9;
    public static int NET_EVDO_A = 10;
    public static int NET_HSDPA = 11;
    public static int NET_HSUPA = 12;
    public static int NET_HSPA = 13;
    public static int NET_EVDO_B = 14;
    public static int NET_EHRPD = 15;
    public static int NET_HSPAP = 16;
    public static int NET_LTE = 17;
    public static int NET_TD_SCDMA = 18;
    public static int NET_WCDMA = 19;
    public static int NET_CDMA2000 = 20;
    public static int NET_UNKNOWN = -1;

    /**
     * The Context must supply CONNECTIVITY_SERVICE. Each branch returns as soon as a code is
     * known, so only the fall-through cases reach the final return.
     */
    public static int getNetworkType(Context context) {
        int netType = NET_NONE;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return netType;
        }

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }

        // A network that exists but is not connected skips all matching and falls to the final
        // return with NET_NONE.
        if (networkInfo.isConnected()) {
            // This logging is for diagnosis only and does not change the result.
            Log.d("NetTypeUtils",
                    "network typename:" + networkInfo.getTypeName());
            Log.d("NetTypeUtils",
                    "network extrainfo:" + networkInfo.getExtraInfo());
            Log.d("NetTypeUtils",
                    "network subtypeName:" + networkInfo.getSubtypeName());
            Log.d("NetTypeUtils",
                    "network state:" + networkInfo.getState().name());

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = NET_WIFI;
                return netType;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int subType = networkInfo.getSubtype();
                // Each listed subtype returns at once; any other subtype value falls through to
                // the name checks below.
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        netType = NET_GPRS;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        netType = NET_CDMA;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        netType = NET_EDGE;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        netType = NET_EVDO_0;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        netType = NET_EVDO_A;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        netType = NET_1XRTT;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        netType = NET_HSDPA;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        netType = NET_HSUPA;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        netType = NET_HSPA;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = NET_IDEN;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        netType = NET_EVDO_B;
                        return netType;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = NET_LTE;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        netType = NET_EHRPD;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netType = NET_HSPAP;
                        return netType;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        netType = NET_UMTS;
                        return netType;
                }
                // This is the fallback for subtypes missing from the switch. The name is compared
                // ignoring case, so a subtype named "td-scdma" also returns NET_TD_SCDMA (18).
                if (networkInfo.getSubtypeName().equalsIgnoreCase("TD-SCDMA")) {
                    int td_scdma = NET_TD_SCDMA;
                    return td_scdma;
                }

                if (networkInfo.getSubtypeName().equalsIgnoreCase("WCDMA")) {
                    netType = NET_WCDMA;
                    return netType;
                }

                if (networkInfo.getSubtypeName().equalsIgnoreCase("CDMA2000")) {
                    netType = NET_CDMA2000;
                    return netType;
                }

                // A connected mobile network that matched neither a subtype nor a name ends here.
                // Other connection types never reach this line and keep NET_NONE.
                netType = NET_UNKNOWN;
            }
        }

        return netType;
    }

}
