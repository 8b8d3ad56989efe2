/*
 * Exposes one native bspatch call, loading its library on class initialization.
 */
package com.iqiyi.falcon.utils;

public class BsPatchHelper {

    static {
        System.loadLibrary("bspatch");
    }

    public static native int bspatch(String old, String newfile, String patch);
}
