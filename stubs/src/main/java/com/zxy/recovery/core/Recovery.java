// Stand-in for com.zxy.recovery (crash recovery), which no registry serves: on an uncaught crash of
// the main thread it starts the main page again in a new task (RESTART), then hands the crash to
// the handler that was there before.
package com.zxy.recovery.core;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

public class Recovery {
    public enum SilentMode { RESTART, RECOVER_ACTIVITY_STACK, RECOVER_TOP_ACTIVITY }

    private static final Recovery instance = new Recovery();
    private boolean enabled;
    private boolean silent;
    private SilentMode mode = SilentMode.RECOVER_ACTIVITY_STACK;
    private Class<?> mainPage;

    public static Recovery getInstance() { return instance; }

    public Recovery debug(boolean debug) { return this; }
    public Recovery recoverInBackground(boolean background) { return this; }
    public Recovery recoverStack(boolean stack) { return this; }
    public Recovery mainPage(Class<?> page) { mainPage = page; return this; }
    public Recovery recoverEnabled(boolean enabled) { this.enabled = enabled; return this; }
    public Recovery silent(boolean silent, SilentMode mode) { this.silent = silent; this.mode = mode; return this; }

    public void init(Context context) {
        final Context app = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Only silent RESTART acts here; the library also recovers the activity stack or
                // the top activity in its other modes.
                if (enabled && silent && mode == SilentMode.RESTART && mainPage != null
                        && t == Looper.getMainLooper().getThread()) {
                    app.startActivity(new Intent(app, mainPage)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }
}
