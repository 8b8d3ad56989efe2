/*
 * Sends messages to Android's Log under one fixed tag and puts the caller's tag in brackets in
 * front of each message. A shared switch mutes debug and info, while warn and error always log.
 */
package com.melvarex.util;

import android.util.Log;

public class Logger2 {
    
    /**
     * The flag is static, so setEnabled affects every caller, and it starts true.
     */
    private static boolean enabled = true;
    
    public static void debug(String tag, String info) {
        if(enabled){
            Log.d("DLFrame", "[" + tag + "] " + info);
        }
    }
    
    public static void setEnabled(boolean enabled) {
        Logger2.enabled = enabled;
    }
    
    public static void info(String tag, String info) {
        if(enabled) {
            Log.i("DLFrame", "[" + tag + "] " + info);
        }
    }
    
    public static void warn(String tag, String info) {
        Log.w("DLFrame", "[" + tag + "] " + info);
    }
    
    public static void error(String tag, String info) {
        Log.e("DLFrame", "[" + tag + "] " + info);
    }
}
