package com.iqiyi.openqiju.config;

import android.content.Context;

/**
 * Features this build of the app has.
 */
public class AppConfig {

    /** The phone-book contacts (read, upload, invite) are part of this build. */
    public static boolean isContactsEnabled(Context context) {
        // Always true, so every contacts path stays on regardless of the context.
        return true;
    }
}
