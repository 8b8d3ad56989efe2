/*
 * Classifies the device's active connection into this class's own int codes. It asks
 * ConnectivityManager for the active network and returns NONE when there is no manager, no active
 * network, or the network is not connected. Wi-Fi gives WIFI. A mobile connection is mapped by its
 * TelephonyManager subtype, then by subtype name, and gives UNKNOWN if neither matches. Details of
 * the connection are logged through Logger2.debug before the code is chosen.
 */
package com.melvarex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkTypes {
    
    /**
     * These codes are the values getNetworkType returns. They differ from TelephonyManager's own
     * subtype numbers, so callers must compare against these fields. The value 2 is not assigned.
     */
    public static int NONE = 0;
    
    public static int WIFI = 1;
    
    public static int GPRS = 3;
    
    public static int EDGE = 4;
    
    public static int CDMA = 5;
    
    public static int ONE_XRTT = 6;
    
    public static int IDEN = 7;
    
    public static int UMTS = 8;
    
    public static int EVDO_0 = 9;
    
    public static int EVDO_A = 10;
    
    public static int HSDPA = 11;
    
    public static int HSUPA = 12;
    
    public static int HSPA = 13;
    
    public static int EVDO_B = 14;
    
    public static int EHRPD = 15;
    
    public static int HSPAP = 16;
    
    public static int LTE = 17;
    
    public static int TD_SCDMA = 18;
    
    public static int WCDMA = 19;
    
    public static int CDMA2000 = 20;

    public static int UNKNOWN = -1;
    
    public static int getNetworkType(Context context) {
        ConnectivityManager connMgr = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and that case is treated the same as having no
        // network.
        if(connMgr == null){
            return NONE;
        }
        // getActiveNetworkInfo returns null when no default network is active.
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if(info == null){
            return NONE;
        }
        // A network that is still connecting or has disconnected returns NONE.
        if(info.isConnected()){
            // Starting at NONE means a connected network that is neither Wi-Fi nor mobile, such as
            // ethernet, also returns NONE.
            int mNetType = NetworkTypes.NONE;
            Logger2.debug("NetTypeUtils", "network typename:" + info.getTypeName());
            Logger2.debug("NetTypeUtils", "network extrainfo:" + info.getExtraInfo());
            Logger2.debug("NetTypeUtils", "network subtypeName:" + info.getSubtypeName());
            Logger2.debug("NetTypeUtils", "network state:" + info.getState().name());
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                mNetType = NetworkTypes.WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Each listed subtype maps to its own code. For example, NETWORK_TYPE_LTE gives 17
                // and NETWORK_TYPE_UMTS gives 8.
                switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_UMTS:  
                    mNetType = NetworkTypes.UMTS;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    mNetType = NetworkTypes.GPRS;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE: 
                    mNetType = NetworkTypes.EDGE;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA: 
                    mNetType = NetworkTypes.CDMA;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    mNetType = NetworkTypes.ONE_XRTT;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    mNetType = NetworkTypes.IDEN;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    mNetType = NetworkTypes.EVDO_0;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:  
                    mNetType = NetworkTypes.EVDO_A;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    mNetType = NetworkTypes.HSUPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    mNetType = NetworkTypes.HSDPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA: 
                    mNetType = NetworkTypes.HSPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B: 
                    mNetType = NetworkTypes.EVDO_B;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    mNetType = NetworkTypes.LTE;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    mNetType = NetworkTypes.EHRPD;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP: 
                    mNetType = NetworkTypes.HSPAP;
                    break;
                default:
                    // subtypes without a constant are matched by their name
                    if (info.getSubtypeName().equalsIgnoreCase("TD-SCDMA")) {
                        mNetType = TD_SCDMA;
                    } else if (info.getSubtypeName().equalsIgnoreCase("WCDMA")) {
                        mNetType = WCDMA;
                    } else if (info.getSubtypeName().equalsIgnoreCase("CDMA2000")) {
                        mNetType = CDMA2000;
                    } else {
                        mNetType = NetworkTypes.UNKNOWN;
                    }
                    break;
                }
            }
            return mNetType;
        }else{
            return NONE;
        }

    }
    
}
