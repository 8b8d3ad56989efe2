/*
 * Runs a background update loop for a web view runtime. A dedicated looper thread repeatedly asks
 * UpdateChecker whether a newer runtime exists, sending the current runtime version plus device
 * and version-range parameters, and gives each result to a fresh UpdateResultListener. That
 * listener installs downloads through RuntimeManager, either as a full package or as a diff that
 * falls back to a full download when it fails, reports outcomes with StatUpload and schedules the
 * next check. Registered Delegate objects receive progress and final install codes. The static
 * fields are shared by all nested classes, and startInThread must have set the handler, worker and
 * application context before any check or listener uses them.
 */
package com.iqiyi.falcon.chipmunk_bridge;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iqiyi.falcon.utils.FileSystemHelper;
import com.iqiyi.falcon.utils.RuntimeManager;
import com.iqiyi.falcon.utils.StatUpload;
import com.iqiyi.falcon.utils.VersionUtils;
import com.iqiyi.update.AppInfo;
import com.iqiyi.update.UpdateChecker;
import com.iqiyi.update.UpdateListener;
import com.iqiyi.update.UpdateTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FalconChipmunkBridge {
    protected static final String TAG = "FalconChipmunkBridge";

    /**
     * Delays are in milliseconds: 10 seconds before the first check, one hour before a check that
     * follows most failures.
     */
    private static final int FIRST_UPDATE_CHECK_DELAYED = 10 * 1000;
    private static final int UPDATE_CHECK_INTERVAL = 60 * 60 * 1000; //1小时

    static Application sAppContext;
    /**
     * Delegates registered by start; every reader copies them under the class lock before calling
     * them.
     */
    static Set<Delegate> sCallbacks = new HashSet<>();
    /**
     * Set in startInThread and bound to the looper of the thread that calls it; every check and
     * reschedule is posted here.
     */
    static Handler uiMessageHandler;
    static Runnable updateWorker;
    private static boolean sStarted = false;

    /**
     * Version range and system WebView version sent with each check; start overwrites the range,
     * and the worker reads it on every run.
     */
    static UpdateRequestParams requestParams;
    /**
     * True while the worker is queued and waiting. False from the moment a check begins until
     * something reschedules it through rescheduleUpdateWorkerTask.
     */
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

    /**
     * Registers the delegate and records the requested range. If the loop already runs, it brings
     * the next check forward; otherwise it starts the loop.
     */
    public static void start(Application app, int minVersion, int maxVersion, Delegate callback) {
        synchronized (FalconChipmunkBridge.class) {
            sCallbacks.add(callback);
        }
        // An existing systemWebViewVersion is kept so the lookup in startInThread is not lost;
        // only the range is replaced on each call.
        if (requestParams == null) {
            requestParams = new UpdateRequestParams();
            requestParams.systemWebViewVersion = 0;
        }
        requestParams.minVersion = minVersion;
        requestParams.maxVersion = maxVersion;
        // The loop counts as running only once startInThread has created both the handler and the
        // worker. A call before that falls through to start(app), which returns early if the loop
        // was already started.
        boolean running;
        synchronized (FalconChipmunkBridge.class) {
            running = uiMessageHandler != null && updateWorker != null;
        }
        // The reschedule is posted rather than run here so that it executes on the handler's
        // thread, the same thread that runs the worker.
        if (running) {
            uiMessageHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A check already in flight has cleared canReenter, so it is not doubled. A
                    // check waiting in the queue is replaced by one 500 ms from now.
                    if (canReenter) rescheduleUpdateWorkerTask(500);
                }
            });
        } else {
            start(app);
        }
    }

    /**
     * Removing pending runs before posting keeps the worker queued at most once. Setting
     * canReenter records that a check is waiting rather than running.
     */
    static void rescheduleUpdateWorkerTask(int delayed) {
        uiMessageHandler.removeCallbacks(updateWorker);
        uiMessageHandler.postDelayed(updateWorker, delayed);
        canReenter = true;
    }

    /**
     * Deletes only regular files whose names start with falcon_ in the app's external falcon
     * directory, leaving subdirectories in place. A missing directory or any other failure is
     * caught and logged, so cleanup never throws into the caller.
     */
    static void cleanDownloadCacheFiles() {
        try {
            File dir = sAppContext.getExternalFilesDir("falcon");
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

    /**
     * The sStarted flag is tested and set under the class lock, so only the first call starts a
     * thread and later calls return at once.
     */
    public static void start(final Application app) {
        synchronized (FalconChipmunkBridge.class) {
            if (sStarted) return;
            sStarted = true;
        }
        new Thread("Falcon Chipmunk Thread") {
            @Override
            public void run() {
                super.run();
                // The looper must exist before startInThread creates its Handler. Looper.loop then
                // keeps the thread alive to run the queued checks.
                Looper.prepare();
                startInThread(app);
                Looper.loop();
            }
        }.start();
    }


    public static void startInThread(final Application app) {
        // Without an earlier start call carrying a range, the range defaults to 0 through 100.
        if (requestParams == null) {
            requestParams = new UpdateRequestParams();
            requestParams.minVersion = 0;
            requestParams.maxVersion = 100;
            requestParams.systemWebViewVersion = 0;
        }
        // The lookup runs only while the value is still 0, so a failed lookup is retried on a
        // later call but a found value is kept.
        if (requestParams.systemWebViewVersion == 0) {
            try {
                PackageInfo systemPkgInfo = app.getPackageManager().getPackageInfo("com.google.android.webview", PackageManager.GET_META_DATA);
                String v = systemPkgInfo.versionName;
                // Uses the first three characters of the version name, e.g. "123.4.5" gives 123. A
                // missing package or a name whose first three characters are not all digits throws
                // and leaves the value at 0.
                requestParams.systemWebViewVersion = Integer.parseInt(v.substring(0, 3));
            } catch (Throwable t) {
                // system webview version stays 0
            }
        }
        sAppContext = app;
        uiMessageHandler = new Handler();
        updateWorker = new UpdateCheckTask(app);

        rescheduleUpdateWorkerTask(FIRST_UPDATE_CHECK_DELAYED);
    }

    /**
     * The periodic check: builds app info and request parameters and hands the result to
     * UpdateResultListener.
     */
    static final class UpdateCheckTask implements Runnable {
        final Application application;

        @Override
        public void run() {
            // Cleared at the start of every run so that a start call arriving during the check
            // does not queue a second run.
            FalconChipmunkBridge.canReenter = false;
            PackageInfo currentPkgInfo = RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).getCurrentRuntime();
            final UpdateChecker checker = UpdateChecker.getInstance(FalconChipmunkBridge.sAppContext);
            // When RuntimeManager reports no current runtime, a placeholder package carrying the
            // installed version code is built so that buildAppInfo still has a version to send.
            if (currentPkgInfo == null) {
                Log.e(FalconChipmunkBridge.TAG, "Current pkg Info is null");
                //initialize PackageInfo with local versionCode
                currentPkgInfo = new PackageInfo();
                currentPkgInfo.packageName = "com.iqiyi.falcon.webview";
                currentPkgInfo.versionCode = RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).getInstalledVersionCode();
                currentPkgInfo.versionName = "0.0";
            }
            AppInfo appInfo = checker.buildAppInfo(currentPkgInfo);
            HashMap<String, String> extraParams = new HashMap<String, String>();
            extraParams.put("falcon_sdk", Integer.toString(VersionUtils.getSDKVersion(null)));
            // forbidden is the inverse of the enabled flag, which onError turns off on check error
            // 2 and back on on error 3.
            extraParams.put("forbidden", Boolean.toString(!RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).getFalconEnable()));
            boolean is64bit;
            try {
                is64bit = FileSystemHelper.is64bit();
            } catch (UnsatisfiedLinkError e) {
                // Without libfshelper the platform answers.
                is64bit = android.os.Process.is64Bit();
            }
            extraParams.put("is64bit", Boolean.toString(is64bit));

            if (FalconChipmunkBridge.requestParams != null) {
                extraParams.put("system_webview_version", Integer.toString(FalconChipmunkBridge.requestParams.systemWebViewVersion));
                extraParams.put("max_webview_version", Integer.toString(FalconChipmunkBridge.requestParams.maxVersion));
                extraParams.put("min_webview_version", Integer.toString(FalconChipmunkBridge.requestParams.minVersion));
            }

            // The test tag is read from private preferences and sent only when one is stored.
            SharedPreferences testSP = application.getSharedPreferences("chipmunk_test_tag", Context.MODE_PRIVATE);
            String tag = testSP.getString("test_tag", null);
            if (tag != null) {
                extraParams.put("test_tag", tag);
            }

            // Each run creates a new listener, so installState starts at 0 for every check.
            checker.checkUpdate(appInfo, extraParams, null, new UpdateResultListener(this, checker));
        }

        UpdateCheckTask(Application application) {
            this.application = application;
        }

    }

    /**
     * Receives the outcome of one check: download progress, download and check failures, and a
     * finished download that it routes to a full or diff install. installState records which
     * install path this check has taken and goes into every StatUpload report.
     */
    static final class UpdateResultListener implements UpdateListener {
        // 0: full install, 1: diff install, 2: full install after a diff install
        int installState = 0;
        final UpdateCheckTask outer;
        final UpdateChecker checker;

        @Override
        public void onComplete(UpdateTask task, String downloadPath, String md5) {
            Log.d(FalconChipmunkBridge.TAG, "Start install path = " + downloadPath);
            // A download without a patch is a full package. If a diff install already failed for
            // this check (state 1), the full retry is recorded as state 2.
            if (task.getUpdateInfo().getPatch() == null) {
                Log.d(FalconChipmunkBridge.TAG, "Start installLocalRuntime ");
                if (installState == 1) {
                    installState = 2;
                }
                RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).installLocalRuntime(
                    downloadPath, new FullInstallListener(this, task, md5));
            } else {
                // A patch means the download is a diff; DiffInstallListener falls back to a full
                // download if extracting it fails.
                installState = 1;
                RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).extractRuntimeDiffApk(
                    downloadPath, new DiffInstallListener(this, task, md5));
            }
        }

        @Override
        public void onStart(UpdateTask task) {
            RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).setRuntimeStat(6);
        }

        @Override
        public void onProgress(UpdateTask task, float progress) {
            ArrayList<FalconChipmunkBridge.Delegate> callbacks = new ArrayList<>();
            // Locks on the class as the other readers do, so adds in start are
            // excluded here.
            synchronized (FalconChipmunkBridge.class) {
                callbacks.addAll(FalconChipmunkBridge.sCallbacks);
            }
            // The copy lets delegates be called without holding the lock. A delegate that throws
            // is only printed, and the rest are still notified.
            for (FalconChipmunkBridge.Delegate callback : callbacks) {
                if (callback == null) continue;
                try {
                    callback.onUpdateProgress(progress);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void onErrorWithType(UpdateTask task, int error, String errorMsg, String sum) {
            Log.e(FalconChipmunkBridge.TAG, "onDownloadFailed errCode = " + error + " ErrorMsg: " + errorMsg);
            // Both codes stay 0 if the task lacks app or update info, so the report can still be
            // sent.
            int localVcode = 0;
            int pubVcode = 0;
            try {
                localVcode = task.getApp().getVersionCode();
                pubVcode = task.getUpdateInfo().getVersionCode();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // A failed diff download is not reported. The patch is dropped and the same task is
            // downloaded again as a full package.
            if (task.getUpdateInfo().getPatch() != null) {
                task.getUpdateInfo().removePatch();
                checker.downloadUpdate(task);
                return;
            }

            // Download errors -1, -2 and -3 are reported as -101, -102 and -103; any other code,
            // e.g. 5, is reported as -100.
            int errorCode;
            switch (error) {
                case -1:
                    errorCode = -101;
                    break;
                case -2:
                    errorCode = -102;
                    break;
                case -3:
                    errorCode = -103;
                    break;
                default:
                    errorCode = -100;
                    break;
            }
            StatUpload.uploadFalconInstall(FalconChipmunkBridge.sAppContext, localVcode, pubVcode, installState, errorCode, errorMsg, sum);

            // Posts the worker directly rather than through rescheduleUpdateWorkerTask, so
            // canReenter stays false and a start call before the next check does not pull it
            // forward to 500 ms.
            FalconChipmunkBridge.uiMessageHandler.removeCallbacks(FalconChipmunkBridge.updateWorker);
            FalconChipmunkBridge.uiMessageHandler.postDelayed(FalconChipmunkBridge.updateWorker, UPDATE_CHECK_INTERVAL);
        }

        @Override
        public void onError(UpdateTask task, int error, String errorMsg) {
            Log.e(FalconChipmunkBridge.TAG, "onUpdateCheckFailed errCode = " + error + " ErrorMsg: " + errorMsg);
            // Error 2 disables the runtime and error 3 re-enables it. Error 3 rechecks after 10
            // seconds, while every other code waits an hour. Only codes other than 1, 2 and 3 are
            // reported, with install code -120 and a published version of -1.
            if (error == 2) { // falcon gets disabled
                RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).setFalconEnable(false);
                FalconChipmunkBridge.rescheduleUpdateWorkerTask(UPDATE_CHECK_INTERVAL);
            } else if (error == 3) {
                RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).setFalconEnable(true);
                FalconChipmunkBridge.rescheduleUpdateWorkerTask(10000);
            } else if (error == 1) {
                FalconChipmunkBridge.rescheduleUpdateWorkerTask(UPDATE_CHECK_INTERVAL);
            } else {
                int localVcode = task.getApp().getVersionCode();
                StatUpload.uploadFalconInstall(FalconChipmunkBridge.sAppContext, localVcode, -1, installState,
                    -120, errorMsg, Integer.toString(error));
                FalconChipmunkBridge.rescheduleUpdateWorkerTask(UPDATE_CHECK_INTERVAL);
            }
            // Every check failure ends by deleting leftover falcon_ download files.
            FalconChipmunkBridge.cleanDownloadCacheFiles();
        }

        UpdateResultListener(UpdateCheckTask outer, UpdateChecker checker) {
            this.outer = outer;
            this.checker = checker;
        }

    }

    /**
     * Handles the result of installing a full package. Every result is reported to StatUpload and
     * passed to each Delegate through onUpdateError, with errCode 0 meaning success.
     */
    static final class FullInstallListener implements RuntimeManager.OnInstallStatusListener {

        final UpdateResultListener outer;
        final UpdateTask task;

        final String extra;

        @Override
        public void onStartInstall() {
            Log.d(FalconChipmunkBridge.TAG, "on start install installLocalRuntime");
        }

        @Override
        public void onCompleted(int errCode, String errorMsg) {
            Log.d(FalconChipmunkBridge.TAG, "onCompleted errCode = " + errCode + " ErrorMsg: " + errorMsg);
            int localVcode = 0;
            int pubVcode = 0;
            try {
                localVcode = task.getApp().getVersionCode();
                pubVcode = task.getUpdateInfo().getVersionCode();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            StatUpload.uploadFalconInstall(FalconChipmunkBridge.sAppContext, localVcode, pubVcode, outer.installState, errCode, errorMsg, extra);
            // Only a failed install schedules another check an hour later; after success this
            // listener schedules no further check.
            if (errCode != 0) {
                FalconChipmunkBridge.rescheduleUpdateWorkerTask(UPDATE_CHECK_INTERVAL);
            }

            ArrayList<FalconChipmunkBridge.Delegate> callbacks = new ArrayList<>();
            synchronized (FalconChipmunkBridge.class) {
                callbacks.addAll(FalconChipmunkBridge.sCallbacks);
            }
            for (FalconChipmunkBridge.Delegate callback : callbacks) {
                if (callback == null) continue;
                try {
                    callback.onUpdateError(errCode);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            FalconChipmunkBridge.cleanDownloadCacheFiles();
        }

        @Override
        public void onProgressUpdate(int progress) {
            //no-op
        }

        FullInstallListener(UpdateResultListener outer, UpdateTask task, String extra) {
            this.outer = outer;
            this.task = task;
            this.extra = extra;
        }

    }

    /**
     * Handles the result of extracting a diff package. A failure is reported and then retried as a
     * full download of the same task; only success reaches the Delegates, with errCode 0.
     */
    static final class DiffInstallListener implements RuntimeManager.OnInstallStatusListener {

        final UpdateResultListener outer;
        final UpdateTask task;

        final String extra;

        @Override
        public void onStartInstall() {
            Log.d(FalconChipmunkBridge.TAG, "onStartInstall");
        }

        @Override
        public void onCompleted(int errCode, String errorMsg) {
            Log.d(FalconChipmunkBridge.TAG, "onCompleted errCode = " + errCode + " ErrorMsg: " + errorMsg);
            int localVcode = 0;
            int pubVcode = 0;
            try {
                localVcode = task.getApp().getVersionCode();
                pubVcode = task.getUpdateInfo().getVersionCode();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            StatUpload.uploadFalconInstall(FalconChipmunkBridge.sAppContext, localVcode, pubVcode, outer.installState, errCode, errorMsg, extra);
            if (errCode != 0) {
                // Dropping the patch makes the next completed download of this task take the
                // full-install path in onComplete.
                task.getUpdateInfo().removePatch();
                outer.checker.downloadUpdate(task);
            } else {
                ArrayList<FalconChipmunkBridge.Delegate> callbacks = new ArrayList<>();
                synchronized (FalconChipmunkBridge.class) {
                    callbacks.addAll(FalconChipmunkBridge.sCallbacks);
                }
                for (FalconChipmunkBridge.Delegate callback : callbacks) {
                    if (callback == null) continue;
                    try {
                        callback.onUpdateError(errCode);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
            // Runs after both outcomes, so downloaded falcon_ files are removed whether the diff
            // succeeded or is being retried.
            FalconChipmunkBridge.cleanDownloadCacheFiles();
        }

        @Override
        public void onProgressUpdate(int progress) {
            //no-op
        }

        DiffInstallListener(UpdateResultListener outer, UpdateTask task, String extra) {
            this.outer = outer;
            this.task = task;
            this.extra = extra;
        }

    }
}
