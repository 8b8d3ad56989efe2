/*
 * Wraps PPPrefHelper string storage under fixed keys for a random UUID, a JSON file, an MD5 file,
 * a hydra uid and a hydra token, with a getter and a setter on the same key for each. Every getter
 * passes "" as the default, so callers should test for an empty string rather than null.
 */
package com.iqiyi.hydra.utils;

import android.content.Context;

public class PPPrefUtils {
    private static final String JSONFILE = "jsonfile";
    private static final String MD5FILE = "md5file";
    private static final String UUID = "RandomUUID";

    public static String getUUID(Context context) {
        return PPPrefHelper.getString(context, UUID,"");
    }

    public static void setUUID(Context context, String uuid) {
        PPPrefHelper.putString(context, UUID, uuid);
    }

    public static String getJSONFile(Context context) {
        return PPPrefHelper.getString(context, JSONFILE,"");
    }

    public static void setJSONFile(Context context, String jsonfile) {
        PPPrefHelper.putString(context, JSONFILE, jsonfile);
    }

    public static String getMd5file(Context context) {
        return PPPrefHelper.getString(context, MD5FILE,"");
    }

    public static void setMd5file(Context context, String md5File) {
        PPPrefHelper.putString(context, MD5FILE, md5File);
    }

    /**
     * The uid and token keys are inline literals rather than constants, so each setter and getter
     * pair must spell them alike.
     */
    public static void setHydraUid(Context ctx, String uid) {
        PPPrefHelper.putString(ctx, "hydraUid", uid);
    }

    public static String getHydraUid(Context ctx) {
        return PPPrefHelper.getString(ctx, "hydraUid", "");
    }

    public static void setHydraToken(Context ctx, String hydraToken) {
        PPPrefHelper.putString(ctx, "hydraToken", hydraToken);
    }

    public static String getHydraToken(Context ctx) {
        return PPPrefHelper.getString(ctx, "hydraToken", "");
    }

}
