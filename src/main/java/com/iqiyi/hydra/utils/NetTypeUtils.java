/*
 * Reads the active connection from ConnectivityManager and reports it at two levels. GetNetType
 * gives a coarse class (none, Wi-Fi, mobile or unknown), while getNetDetailType maps each mobile
 * subtype to a NET_SUB_TYPE_ code of its own. getWifiExtraName and getSSID get a Wi-Fi name from
 * NetworkInfo extra info and from WifiManager respectively. One pair of methods stores and reads a
 * single mobile-data flag through PreferenceUtils. Each call queries the system afresh, and no
 * network state is kept between calls.
 */
package com.iqiyi.hydra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.renvaza.common.PreferenceUtils;

/**
 * 网络类型：移动网络、Wi-Fi
 */
public class NetTypeUtils {

    /**
     * These are the coarse classes GetNetType returns. -1 is for a connected network that is
     * neither Wi-Fi nor mobile, and 0 is for no network or one that is not connected.
     */
    public static final int NET_TYPE_UNKNOW = -1;
    public static final int NET_TYPE_NONE = 0;
    public static final int NET_TYPE_WIFI = 1;
    public static final int NET_TYPE_MOBILE = 2;

    /**
     * Returns NET_TYPE_NONE both when there is no active network and when one exists but is not
     * connected, because _netType keeps its default in both cases. The 2G, 3G and 4G split only
     * sets the logged name, and every mobile subtype returns NET_TYPE_MOBILE. The context is
     * expected to provide the connectivity service, because the manager is used as returned.
     */
    public static int GetNetType(Context context) {
        String _strNetTypeName = null;
        int _netType = NET_TYPE_NONE;    //Default NONE

        ConnectivityManager _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo _activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();

        // This branch only sets the log name. The connected check below is skipped because the
        // info is null.
        if(_activeNetworkInfo == null) {
            _strNetTypeName = "None";
            _netType = NET_TYPE_NONE;
        }

        if(_activeNetworkInfo != null && _activeNetworkInfo.isConnected()) {
            if(_activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                _strNetTypeName = "WiFi";
                _netType = NET_TYPE_WIFI;
            }
            else if(_activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype name is read up front because the default branch below decides the
                // logged name from it.
                String _strSubTypeName = _activeNetworkInfo.getSubtypeName();
                int _networkSubType = _activeNetworkInfo.getSubtype();
                switch (_networkSubType) {

                    /**
                     * 3G - Mobile Network Type
                     * EVDO - version 0,A,B
                     * UMTS - 3GPP
                     * EHRPD - Evolved High Rate Packet Data
                     * HSDPA, HSUPA, HSPA, HSPAP - High Speed Packet Access
                     */
                    case TelephonyManager.NETWORK_TYPE_EVDO_0 :
                    case TelephonyManager.NETWORK_TYPE_EVDO_A :
                    case TelephonyManager.NETWORK_TYPE_EVDO_B :
                    case TelephonyManager.NETWORK_TYPE_UMTS :
                    case TelephonyManager.NETWORK_TYPE_EHRPD :
                    case TelephonyManager.NETWORK_TYPE_HSDPA :
                    case TelephonyManager.NETWORK_TYPE_HSUPA :
                    case TelephonyManager.NETWORK_TYPE_HSPA :
                    case TelephonyManager.NETWORK_TYPE_HSPAP :
                        _strNetTypeName = "Mobile-3G";
                        _netType = NET_TYPE_MOBILE;
                        break;

                    /**
                     * 2G - Mobile Network Type
                     * EDGE - 2G GPRS
                     * GPRS - 2G
                     * CDMA - CDMA IS95,IS95B
                     * 1xRTT - CDMA2000 1x
                     * IDEN - Integrated Digital Enhanced Network
                     */
                    case TelephonyManager.NETWORK_TYPE_GPRS :
                    case TelephonyManager.NETWORK_TYPE_EDGE :
                    case TelephonyManager.NETWORK_TYPE_CDMA :
                    case TelephonyManager.NETWORK_TYPE_1xRTT :
                    case TelephonyManager.NETWORK_TYPE_IDEN :
                        _strNetTypeName = "Mobile-2G";
                        _netType = NET_TYPE_MOBILE;
                        break;
                    /**
                     * 4G - Mobile Network Type
                     * LTE - Long Term Evolution
                     */
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        _strNetTypeName = "Mobile-4G";
                        _netType = NET_TYPE_MOBILE;
                        break;
                    /**
                     * Unknown Network Type
                     */
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN :
                    // NETWORK_TYPE_UNKNOWN and every subtype not listed above end up here, where
                    // the subtype name only chooses the log text. TD-SCDMA, WCDMA and CDMA2000 log
                    // as Mobile-3G, and any other name is logged as is. For example, a subtype
                    // named FOO logs as [FOO] and still returns NET_TYPE_MOBILE.
                    default :
                        /**
                         * It is possible the network type is TD-SCDMA.
                         */
                        if(_strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                                || _strSubTypeName.equalsIgnoreCase("WCDMA")
                                || _strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                            _strNetTypeName = "Mobile-3G";
                            _netType = NET_TYPE_MOBILE;
                        }
                        else {
                            _strNetTypeName = _strSubTypeName;
                            _netType = NET_TYPE_MOBILE;
                        }
                        break;
                }
            }
            else {
                // A connected network of another type, such as TYPE_ETHERNET, returns -1 rather
                // than 0.
                _strNetTypeName = "Unknow";
                _netType = NET_TYPE_UNKNOW;
            }
        }

        // The name is still null when a network exists but is not connected, so the log then shows
        // [null].
        Log.d("NetTypeUtils", "Network Detail : [" + _strNetTypeName +"].");

        return _netType;
    }

    /**
     * These are the detail codes getNetDetailType returns. Unlike the NET_TYPE_ values they are
     * not final, so they cannot be used as switch case labels. The numbering skips 2, and -1 marks
     * a mobile subtype that no branch recognises.
     */
    public static int NET_SUB_TYPE_NONE = 0;
    public static int NET_SUB_TYPE_WIFI = 1;
    public static int NET_SUB_TYPE_GPRS = 3;
    public static int NET_SUB_TYPE_EDGE = 4;
    public static int NET_SUB_TYPE_CDMA = 5;
    public static int NET_SUB_TYPE_1xRTT = 6;
    public static int NET_SUB_TYPE_IDEN = 7;
    public static int NET_SUB_TYPE_UMTS = 8;
    public static int NET_SUB_TYPE_EVDO_0 = 9;
    public static int NET_SUB_TYPE_EVDO_A = 10;
    public static int NET_SUB_TYPE_HSDPA = 11;
    public static int NET_SUB_TYPE_HSUPA = 12;
    public static int NET_SUB_TYPE_HSPA = 13;
    public static int NET_SUB_TYPE_EVDO_B = 14;
    public static int NET_SUB_TYPE_EHRPD = 15;
    public static int NET_SUB_TYPE_HSPAP = 16;
    public static int NET_SUB_TYPE_LTE = 17;
    public static int NET_SUB_TYPE_TDSCDMA = 18;
    public static int NET_SUB_TYPE_WCDMA = 19;
    public static int NET_SUB_TYPE_CDMA2000 = 20;
    public static int NET_SUB_TYPE_UNKNOW = -1;

    /**
     * Maps the active connection to one of the NET_SUB_TYPE_* values.
     *
     * @param context
     * @return
     */
    public static int getNetDetailType(Context context) {
        // Returns NET_SUB_TYPE_NONE (0) for a missing service, no active network, or a network
        // that is not connected. Unlike GetNetType, a connected network that is neither Wi-Fi nor
        // mobile also stays 0 here rather than becoming -1.
        int _netDetailType = NET_SUB_TYPE_NONE;    //Default NONE
        ConnectivityManager _connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if(_connectivityManager == null) {
            _netDetailType = NET_SUB_TYPE_NONE;
        }
        else {
            NetworkInfo _activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();

            if(_activeNetworkInfo == null) {
                _netDetailType = NET_SUB_TYPE_NONE;
            }
            else {
                if(_activeNetworkInfo.isConnected()) {
                    _netDetailType = NET_SUB_TYPE_NONE;

                    // These logs run before the type check, so a Wi-Fi connection logs its subtype
                    // name and extra info too.
                    Log.d("NetTypeUtils", "network typename:" + _activeNetworkInfo.getTypeName());
                    Log.d("NetTypeUtils", "network extrainfo:" + _activeNetworkInfo.getExtraInfo());
                    Log.d("NetTypeUtils", "network subtypeName:" + _activeNetworkInfo.getSubtypeName());
                    Log.d("NetTypeUtils", "network state:" + _activeNetworkInfo.getState().name());
                    if(_activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        _netDetailType = NET_SUB_TYPE_WIFI;
                    }
                    else if(_activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // Each listed TelephonyManager subtype maps to exactly one code. For
                        // example, NETWORK_TYPE_LTE gives 17 and NETWORK_TYPE_HSPAP gives 16.
                        switch (_activeNetworkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                _netDetailType = NET_SUB_TYPE_GPRS;
                                break;
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                _netDetailType = NET_SUB_TYPE_EDGE;
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                _netDetailType = NET_SUB_TYPE_UMTS;
                                break;
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                _netDetailType = NET_SUB_TYPE_CDMA;
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                _netDetailType = NET_SUB_TYPE_EVDO_0;
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                _netDetailType = NET_SUB_TYPE_EVDO_A;
                                break;
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                _netDetailType = NET_SUB_TYPE_1xRTT;
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                _netDetailType = NET_SUB_TYPE_HSDPA;
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                _netDetailType = NET_SUB_TYPE_HSUPA;
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                _netDetailType = NET_SUB_TYPE_HSPA;
                                break;
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                _netDetailType = NET_SUB_TYPE_IDEN;
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                _netDetailType = NET_SUB_TYPE_EVDO_B;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                _netDetailType = NET_SUB_TYPE_LTE;
                                break;
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                _netDetailType = NET_SUB_TYPE_EHRPD;
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                _netDetailType = NET_SUB_TYPE_HSPAP;
                                break;
                            // Unlisted subtypes, including NETWORK_TYPE_UNKNOWN, are matched by
                            // subtype name with case ignored, so "wcdma" gives 19. Any other name
                            // gives -1.
                            default:
                                if (_activeNetworkInfo.getSubtypeName().equalsIgnoreCase("TD-SCDMA")) {
                                    _netDetailType = NET_SUB_TYPE_TDSCDMA;
                                } else if (_activeNetworkInfo.getSubtypeName().equalsIgnoreCase("WCDMA")) {
                                    _netDetailType = NET_SUB_TYPE_WCDMA;
                                } else if (_activeNetworkInfo.getSubtypeName().equalsIgnoreCase("CDMA2000")) {
                                    _netDetailType = NET_SUB_TYPE_CDMA2000;
                                } else {
                                    _netDetailType = NET_SUB_TYPE_UNKNOW;
                                }
                                break;
                        }
                    }

                }
                else {
                    _netDetailType = NET_SUB_TYPE_NONE;
                }
            }
        }

        return _netDetailType;
    }

    /**
     * Returns the NetworkInfo extra info unchanged, but only for a connected Wi-Fi network. It
     * returns null otherwise, including for a connected mobile network.
     */
    public static String getWifiExtraName(Context context) {
        String _wifiExtraName = null;
        ConnectivityManager _connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if(_connectivityManager != null) {
            NetworkInfo _activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();

            if(_activeNetworkInfo != null
                    && _activeNetworkInfo.isConnected()) {
                // This is logged for any connected network, before the Wi-Fi check.
                Log.d("NetTypeUtils", "network extrainfo:" + _activeNetworkInfo.getExtraInfo());
                if(_activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    _wifiExtraName = _activeNetworkInfo.getExtraInfo();
                }
            }
        }

        return _wifiExtraName;
    }

    /**
     * Writes the flag under the key usePermanentMobileData, which is also the key
     * getMobileDataAccessible reads. The two literals must stay identical.
     */
    public static void savePermanentMobileDataInfo(Context ctx, boolean enableMobileData) {
        PreferenceUtils.setBoolean(ctx, "usePermanentMobileData", enableMobileData);
    }

    /**
     * Defaults to false when the key was never stored, so the result stays false until
     * savePermanentMobileDataInfo stores true.
     */
    public static boolean getMobileDataAccessible(Context ctx) {
        return PreferenceUtils.getPreferences(ctx).getBoolean("usePermanentMobileData", false);
    }

    /**
     * Returns the SSID that WifiManager reports for the current connection and turns an empty
     * string into null, so callers test only one case. Unlike getWifiExtraName, it does not check
     * that Wi-Fi is the active network.
     */
    public static String getSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        if(TextUtils.isEmpty(ssid)) {
            ssid = null;
        }
        return ssid;
    }
}
