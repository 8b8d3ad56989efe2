/*
 * Sends each message to the Android log at error level under one fixed tag, for both methods
 * alike, as long as the static enabled flag stays true.
 */
package com.iqiyi.upload.util;

import android.util.Log;

public class UploadLogger {
    private static boolean enabled = true;
    
    private static String TAG = "cloudupload";

    public static void log(String s) {
        if (enabled) {
            Log.e(TAG, s);
        }
    }

    public static void logError(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }
}
