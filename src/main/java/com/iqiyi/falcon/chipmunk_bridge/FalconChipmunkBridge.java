package com.iqiyi.falcon.chipmunk_bridge;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Schedules update checks for the runtime on its own looper thread and fans progress and result
 * events out to registered delegates.
 */
public class FalconChipmunkBridge {
    protected static final String TAG = "FalconChipmunkBridge";

    private static final int FIRST_UPDATE_CHECK_DELAYED = 10 * 1000;
    private static final int UPDATE_CHECK_INTERVAL = 60 * 60 * 1000; //1小时

    static Application sAppContext;
    static Set<Delegate> sCallbacks = new HashSet<>();
    static Handler uiMessageHandler;
    static Runnable updateWorker;
    private static boolean sStarted = false;

    static UpdateRequestParams requestParams;
    static boolean canReenter;

    public static class UpdateRequestParams {
        public int minVersion;
        public int maxVersion;
        public int systemWebViewVersion;
    }

    public interface Delegate {
        void onUpdateProgress(float f);
        void onUpdateError(int errorCode);
    }

    public static void start(Application app, int minVersion, int maxVersion, Delegate callback) {
        synchronized (FalconChipmunkBridge.class) {
            sCallbacks.add(callback);
        }
        // Parameters passed before the thread starts are kept, and startInThread then skips its
        // defaults of 0 and 100.
        if (requestParams == null) {
            requestParams = new UpdateRequestParams();
            requestParams.systemWebViewVersion = 0;
        }
        requestParams.minVersion = minVersion;
        requestParams.maxVersion = maxVersion;
        boolean running;
        synchronized (FalconChipmunkBridge.class) {
            running = uiMessageHandler != null && updateWorker != null;
        }
        // uiMessageHandler is bound to the worker thread's looper, so posting moves the reschedule
        // onto the thread that owns canReenter.
        if (running) {
            uiMessageHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only reschedules when the worker is idle; canReenter is false while a check
                    // is running, so a second start does not restart it mid-check.
                    if (canReenter) rescheduleUpdateWorkerTask(500);
                }
            });
        } else {
            start(app);
        }
    }

    /**
     * Removing first keeps at most one pending run of updateWorker; must be called on the
     * handler's thread, after startInThread has set both fields.
     */
    static void rescheduleUpdateWorkerTask(int delayed) {
        uiMessageHandler.removeCallbacks(updateWorker);
        uiMessageHandler.postDelayed(updateWorker, delayed);
        canReenter = true;
    }

    static void cleanDownloadCacheFiles() {
        try {
            File dir = sAppContext.getExternalFilesDir("falcon");
            // listFiles returns null when the directory is missing or external storage is
            // unavailable; the catch below absorbs that.
            File[] files = dir.listFiles();
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith("falcon_")) {
                    f.delete();
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage());
        }
    }

    public static void start(final Application app) {
        synchronized (FalconChipmunkBridge.class) {
            // Only the first call starts a thread; later calls return even if they pass a
            // different Application.
            if (sStarted) return;
            sStarted = true;
        }
        new Thread("Falcon Chipmunk Thread") {
            @Override
            public void run() {
                super.run();
                // Looper.prepare must come before startInThread, because new Handler() binds to
                // this thread's looper.
                Looper.prepare();
                startInThread(app);
                Looper.loop();
            }
        }.start();
    }


    public static void startInThread(final Application app) {
        if (requestParams == null) {
            requestParams = new UpdateRequestParams();
            requestParams.minVersion = 0;
            requestParams.maxVersion = 100;
            requestParams.systemWebViewVersion = 0;
        }
        if (requestParams.systemWebViewVersion == 0) {
            try {
                PackageInfo systemPkgInfo = app.getPackageManager().getPackageInfo("com.google.android.webview", PackageManager.GET_META_DATA);
                String v = systemPkgInfo.versionName;
                // Keeps the first three characters of versionName, so "120.0.6099.43" gives 120;
                // shorter or non-numeric names leave the value at 0.
                requestParams.systemWebViewVersion = Integer.parseInt(v.substring(0, 3));
            } catch (Throwable t) {
                // system webview version stays 0
            }
        }
        sAppContext = app;
        uiMessageHandler = new Handler();
        updateWorker = new FalconChipmunkBridge$3(app);

        // First check runs 10 seconds after start; later ones are scheduled by the result
        // callbacks.
        rescheduleUpdateWorkerTask(FIRST_UPDATE_CHECK_DELAYED);
    }
}
