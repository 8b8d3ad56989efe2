/*
 * Sends debug and info messages to the Android log under the single tag "Passport", with the
 * caller's tag in brackets before each message.
 */
package com.iqiyi.passportsdk.utils;

import android.util.Log;

public class Logger2 {

    private static boolean enabled = true;

    public static void logDebug(String tag, String msg) {
        boolean debug = enabled;
        Log.d("Passport", "[" + tag + "]" + msg);
    }

    public static void logInfo(String tag, String msg) {
        boolean debug = enabled;
        Log.i("Passport", "[" + tag + "]" + msg);
    }
}
