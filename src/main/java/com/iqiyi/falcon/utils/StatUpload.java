/*
 * Builds and queues statistics events: a usage event taken from a WebView and an install event
 * taken from install results. Both public upload methods collect string pairs into a HashMap, add
 * shared app and device fields through fillAppInfo and fillDeviceInfo, then pass the map to
 * Upload. Upload copies the non-empty pairs into a JSONObject, logs it, and queues it with
 * StatUploadManager under the event name. The public int constants name codes for callers;
 * uploadFalconInstall documents its errCode as one of the ERR_ values.
 */
package com.iqiyi.falcon.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据上报模块。
 */

public class StatUpload {

    private static final String TAG = "StatUpload";

    public static final int NO_FALCON_FOUND = -1;

    /**
     * Falcon 集成使用的情形
     * */
    public static final int USE_NO_FALCON = 0;
    public static final int USE_FALCON_BUILTIN = 1;
    public static final int USE_FALCON_INSTALLED = 2;
    public static final int USE_FALCON_DOWNLOADED = 3;
    public static final int USE_FALCON_NOT_UPGRADED = 4;
    public static final int USE_FALCON_SHARED = 5;
    public static final int USE_FALCON_DOWNLOADING = 6;

    /**
     * Combines app and device fields, the WebView's core version, the SDK version and the
     * runtime's installed version, state, error code and message into one usage event.
     */
    public static void uploadFalconUsage(WebView webView) {

        HashMap<String, String> map = new HashMap<>();
        map.put("ev", "usage");

        // The context is read through webView, so webView must be non-null; the app and device
        // lookups then use the application context.
        Context context = webView.getContext().getApplicationContext();
        fillAppInfo(context, map);
        fillDeviceInfo(context, map);

        int currentCore = VersionUtils.getCoreVersion(webView);
        // Numbers are stored with String.valueOf because the map and the resulting JSON hold only
        // strings.
        map.put("core", String.valueOf(currentCore));
        map.put("sdk", String.valueOf(VersionUtils.getSDKVersion(null)));

        RuntimeManager runtime = RuntimeManager.getInstanceFromApp(null);
        map.put("exist", String.valueOf(runtime.getInstalledVersionCode()));
        map.put("stat", String.valueOf(runtime.getRuntimeStat()));
        map.put("err", String.valueOf(runtime.getLoadError()));
        // A null or empty message is dropped by Upload, so the msg key is absent from the event
        // rather than sent empty.
        map.put("msg", runtime.getErrMessage());

        Upload(context, "usage", map);
    }

    public static final int ERR_POST_INSTALL_FAILED = -100;
    public static final int ERR_POST_INSTALL_READ_PROP = -101;
    public static final int ERR_POST_INSTALL_INVALID_VERSION = -102;
    public static final int ERR_POST_INSTALL_NO_PROP_FILE = -103;
    public static final int ERR_POST_INSTALL_NO_MATCH_SO = -104;
    public static final int ERR_POST_INSTALL_NO_LIB_FOLDER = -105;
    public static final int ERR_POST_INSTALL_NO_FALCON_APK = -106;
    public static final int ERR_POST_INSTALL_RENAME_FAILED = -107;
    public static final int ERR_POST_INSTALL_DELETE_OLD_INSTALLATION_FAILED = -108;
    public static final int ERR_POST_INSTALL_VERSON_NOT_MATCH_APK = -109;
    public static final int ERR_POST_INSTALL_CPU_NOT_MATCH = -110;
    public static final int ERR_POST_INSTALL_LAST_ERRCODE = -199;

    public static final int ERR_INSTALL_CHECK_UPDATE_INFO = -120;
    public static final int ERR_INSTALL_FSHELPER_SO_INEXIST = -217;
    public static final int ERR_INSTALL_PATCH_OLD_FILE_NOT_EXIST = -213;
    public static final int ERR_INSTALL_PATCH_SHA_CHECK_OLD = -214;
    public static final int ERR_INSTALL_PATCH_NEW_FILE_NOT_EXIST = -215;
    public static final int ERR_INSTALL_PATCH_SHA_CHECK_NEW = -216;
    public static final int ERR_INSTALL_PATCH_FAILED_ON_FILE = -211;
    public static final int ERR_INSTALL_PATCH_EXCEPTION = -209;
    public static final int ERR_INSTALL_PATCH_EMPTY_LIST = -210;
    public static final int ERR_INSTALL_VERIFY_HAS_UNSIGNED_FILES = -207;
    public static final int ERR_INSTALL_VERIFY_JAR_SIG_NOT_MATCH = -208;
    public static final int ERR_INSTALL_VERIFY_PKG_SIG_NOT_MATCH = -206;
    public static final int ERR_INSTALL_VERIFY_PACKAGE_NO_INFO = -204;
    public static final int ERR_INSTALL_VERIFY_MANIFEST_FAILED = -203;
    public static final int ERR_INSTALL_VERIFY_PKG_SIG_EXCEPTION = -205;
    public static final int ERR_INSTALL_EXTRACT_FAILED = -200;
    public static final int ERR_INSTALL_EXTRACT_7Z_FAILED = -201;
    public static final int ERR_INSTALL_EXTRACT_EXCEPTION = -202;
    public static final int ERR_INSTALL_EXTRACT_TIMEOUT = -212;
    /**
     * These download codes reuse -100 to -103, the same numbers as ERR_POST_INSTALL_FAILED through
     * ERR_POST_INSTALL_NO_PROP_FILE, so a reported err of -101 alone can stand for either
     * constant.
     */
    public static final int ERR_INSTALL_DOWNLOAD_FAILED = -100;
    public static final int ERR_INSTALL_DOWNLOAD_IO_EXCEPTION = -101;
    public static final int ERR_INSTALL_DOWNLOAD_ERROR_RESP = -102;
    public static final int ERR_INSTALL_DOWNLOAD_CHECKSUM = -103;

    public static final int ERR_INSTALL_WRITE_PROPS_EXCEPTION = -220;

    /**
     * These reuse -200 to -204, also held by ERR_INSTALL_EXTRACT_FAILED,
     * ERR_INSTALL_EXTRACT_7Z_FAILED, ERR_INSTALL_EXTRACT_EXCEPTION,
     * ERR_INSTALL_VERIFY_MANIFEST_FAILED and ERR_INSTALL_VERIFY_PACKAGE_NO_INFO.
     */
    public static final int ERR_DOWNLOADED_USE_FAILED = -200;
    public static final int ERR_DOWNLOADED_USE_NO_MATCH_SO = -201;
    public static final int ERR_DOWNLOADED_USE_NO_LIB_FOLDER = -202;
    public static final int ERR_DOWNLOADED_USE_NO_FALCON_APK = -203;
    public static final int ERR_DOWNLOADED_USE_CPU_NOT_MATCH = -204;

    public static final int ERR_FALCON_LOAD_FAILED = -300;
    public static final int ERR_FALCON_LOAD_ADR_BELOW_ICS = -301;
    public static final int ERR_FALCON_LOAD_EMPTY_RUNTIME_INFO = -302;
    public static final int ERR_FALCON_LOAD_EXCEPTION = -303;
    public static final int ERR_FALCON_LOAD_CREATE_INSTANCE_FAILED = -304;


    /**
     * 上报Falcon安装情况。
     * @param mode 下载Falcon的方式
     * @param errCode Falcon下载、解压、安装结果，错误码见 StatUpload.ERR_...
     * @param errMessage 错误信息
     * @param dataStat 用于搜集下载安装时间统计等参数的参数
     */
    public static void uploadFalconInstall(Context context, int oldVer, int newVer, int mode, int errCode, String errMessage, String dataStat) {
        // The install event uses the same app and device fields as the usage event, plus the
        // version change, mode and result passed in by the caller.
        HashMap<String, String> map = new HashMap<>();
        map.put("ev", "install");

        Context appContext = context.getApplicationContext();

        fillAppInfo(appContext, map);
        fillDeviceInfo(appContext, map);

        // A null dataStat or errMessage is skipped later by Upload, while err, sdkver, oldver,
        // newver and mode are always present because String.valueOf of an int is never empty.
        map.put("dlstat", dataStat);
        map.put("err", String.valueOf(errCode));
        map.put("msg", errMessage);
        map.put("sdkver", String.valueOf(VersionUtils.getSDKVersion(null)));
        map.put("oldver", String.valueOf(oldVer));
        map.put("newver", String.valueOf(newVer));
        map.put("mode", String.valueOf(mode));

        Upload(context, "install", map);
    }

    /**
     * Always adds the package name; the app version is added only when the package lookup
     * succeeds.
     */
    private static void fillAppInfo(Context context, HashMap<String, String> map) {
        String pkgName = context.getApplicationInfo().packageName;
        map.put("app", pkgName);
        String versionName = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(pkgName, 0);
            // If the lookup throws NameNotFoundException, the event carries app but no appver; a
            // null versionName is likewise dropped by Upload.
            if(info != null) {
                versionName = info.versionName;
                map.put("appver", versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void fillDeviceInfo(Context context, HashMap<String, String> map) {
        map.put("adr", String.valueOf(Build.VERSION.SDK_INT)); //adr不携带小版本号
        map.put("model", Build.MODEL);
        map.put("imei", DeviceUtils.getIMEI(context));
        map.put("uuid", DeviceUtils.getOrCreateUUID(context));
        // Formats the current time with a 24-hour clock in the device's default time zone;
        // Locale.CHINA fixes only the formatting conventions.
        map.put("date", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.CHINA).format(new Date()));
        map.put("network", DeviceUtils.getCurrentNetwork(context));
    }

    /**
     * Sends nothing over the network itself: it builds the JSON payload, logs it, and hands it to
     * the queue.
     */
    private static void Upload(Context context, String eventName, HashMap<String, String> info) {
        JSONObject json = new JSONObject();
        // Keys follow HashMap iteration order, so the field order in the JSON is not fixed.
        for(String key : info.keySet()) {
            String value = info.get(key);
            // Pairs with an empty key or value are left out rather than sent as empty strings.
            if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // toString(4) pretty-prints with four-space indentation for the log only; the queued
            // object is unchanged.
            Log.d(TAG, "upload stat: " + json.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The event name passed to the queue is the same string as the ev field already in the
        // payload.
        StatUploadManager.getInstance(context).queueStatData(eventName, json);
    }
}
