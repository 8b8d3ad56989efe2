/*
 * Stores the session token, user id and server token as strings in the shared preference file
 * through PreferenceUtils. Only the user id has a getter here, and it returns an empty string when
 * nothing is saved.
 */
package com.renvaza.common;

import android.content.Context;

public class HydraSessionStore {
    public static void setHydraToken(Context context, String hydraToken) {
        PreferenceUtils.setString(context, "hydraToken", hydraToken);
    }

    public static void setHydraUid(Context context, String hydraUid) {
        PreferenceUtils.setString(context, "hydraUid", hydraUid);
    }

    public static String getHydraUid(Context context) {
        return PreferenceUtils.getString(context, "hydraUid", "");
    }

    public static void setSipServerToken(Context context, String sipServerToken) {
        PreferenceUtils.setString(context, "sipServerToken", sipServerToken);
    }
}
