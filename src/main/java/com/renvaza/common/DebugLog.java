/*
 * Sends debug messages to the Android log under one fixed tag, but only while the static flag is
 * on.
 */
package com.renvaza.common;

import android.util.Log;

public class DebugLog {
    private static boolean enabled = true;

    public static void log(String msg) {
        if (enabled) {
            Log.d("HydraCommon", msg);
        }
    }
}
