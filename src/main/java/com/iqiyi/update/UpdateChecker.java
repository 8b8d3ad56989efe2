/*
 * Coordinates update checks and their downloads, for this app or for other installed packages,
 * through one application-wide instance. checkUpdate starts an asynchronous UpdateTask. When that
 * task succeeds, downloadUpdate builds a download request, preferring a patch over the full
 * installer, and either reuses a saved backup file or hands the request to the download manager. A
 * listener registered with the download manager maps download events back to the matching
 * UpdateTask by comparing requests, then forwards progress, start, completion and errors to that
 * task's UpdateListener. The task list is the state these paths share.
 */
package com.iqiyi.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import com.iqiyi.download.DownloadInfo;
import com.iqiyi.download.DownloadListener2;
import com.iqiyi.download.DownloadManager;
import com.iqiyi.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UpdateChecker {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built checker.
     */
    private static volatile UpdateChecker instance;

    private Context context = null;

    /**
     * Cached description of this app, filled once by getLocalInfo.
     */
    AppInfo localInfo = null;

    private TaskList tasks = new TaskList();

    /**
     * findByRequest returns the first task whose download request equals the given one, or null if
     * none does, so a request must be set on its task before its download events arrive.
     */
    static class TaskList extends ArrayList<UpdateTask> {
        public UpdateTask findByRequest(DownloadInfo info) {
            for (UpdateTask task : this) {
                if (task.getRequest() != null && task.getRequest().equals(info)) {
                    return task;
                }
            }
            return null;
        }
    }

    private UpdateChecker(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        // Registered once here; because the checker is a singleton, all download events pass
        // through this one listener.
        DownloadManager.getInstance(this.context).addListener(new UpdateDownloadListener());
    }

    public static UpdateChecker getInstance(Context context) {
        if (instance == null) {
            synchronized (UpdateChecker.class) {
                if (instance == null) {
                    instance = new UpdateChecker(context);
                }
            }
        }
        return instance;
    }

    /**
     * Describes another installed package (type 2). The default update URL is built from a system
     * property with a fixed fallback, plus a service path. An http or https URL in the package's
     * metadata replaces it, but metaData is only filled when the PackageInfo was fetched with
     * GET_META_DATA.
     */
    public AppInfo buildAppInfo(PackageInfo packageInfo) {
        AppInfo appInfo = new AppInfo();
        appInfo.setType(2);
        appInfo.setSignatures(packageInfo.signatures);
        appInfo.setPackageName(packageInfo.packageName);
        appInfo.setVersionCode(packageInfo.versionCode);
        appInfo.setVersionName(packageInfo.versionName);
        appInfo.setUpdateUrl(System.getProperty("falcon.server", "https://updates.example") + "/chipmunk-update-service");

        ApplicationInfo appInfoc = packageInfo.applicationInfo;
        if (appInfoc != null) {
            appInfo.setApkPath(appInfoc.publicSourceDir);
            String updateUrl = appInfoc.metaData == null ? null : appInfoc.metaData.getString("chipmunk-update-url");
            if (URLUtil.isNetworkUrl(updateUrl)) {
                appInfo.setUpdateUrl(updateUrl);
            }
        }

        return appInfo;
    }

    public AppInfo getLocalInfo() {

        try {
            // localInfo is assigned before the package lookup, so if the lookup throws, the partly
            // filled object is kept and returned, and later calls do not retry.
            if (localInfo == null) {
                localInfo = new AppInfo();
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                localInfo.setType(1);
                localInfo.setApkPath(appInfo.publicSourceDir);
                localInfo.setSignatures(packageInfo.signatures);
                localInfo.setPackageName(packageInfo.packageName);
                localInfo.setVersionCode(packageInfo.versionCode);
                localInfo.setVersionName(packageInfo.versionName);

                String updateUrl = appInfo.metaData == null ? null : appInfo.metaData.getString("chipmunk-update-url");
                if (URLUtil.isNetworkUrl(updateUrl)) {
                    localInfo.setUpdateUrl(updateUrl);
                } else {
                    localInfo.setUpdateUrl(System.getProperty("falcon.server", "https://updates.example") + "/chipmunk-update-service");
                }
            }
        } catch (Exception e) {
        }
        return localInfo;
    }

    public void checkUpdate(AppInfo app, HashMap<String, String> appExInfo, String[] abis,
                            final UpdateListener listener) {

        AppInfo local = null;
        // For another package, the host app's own info is passed along as well; for the app
        // itself, local stays null.
        if (app.getType() != 1) {
            local = getLocalInfo();
        }

        Log.e("UpdateChecker", "Start check update for " + app.getPackageName());

        // A failed check goes straight to the listener's onError, while a successful one moves on
        // to downloadUpdate.
        UpdateTask task = new UpdateTask(app, local, DeviceInfo.getInstance(context), appExInfo, abis,
                new UpdateTask.UpdateCallback() {

                    @Override
                    public void onSuccess(UpdateTask task) {
                        downloadUpdate(task);
                    }

                    @Override
                    public void onFailure(UpdateTask task, int errType, String message) {
                        Log.e("UpdateChecker", "Start download Error: code = " + errType + " msg=" + message);
                        listener.onError(task, errType, message);
                    }
                });
        task.setListener(listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        tasks.add(task);
    }

    private void onDownloadResult(final DownloadTask dlTask, int reason, String reasonStr) {
        // A backup is saved for any matched task, whatever the reason code. Reason 0 with a file
        // counts as success and reports the file path with the download's state chain; any other
        // combination reports onErrorWithType.
        UpdateTask uTask = tasks.findByRequest(dlTask.getTaskInfo());
        if (uTask != null) {
            BackupManager.getInstance(context).saveBackup(uTask.getUpdateInfo(),
                    dlTask.getFile());
        }

        if (uTask == null || uTask.getListener() == null) {
            return;
        }

        if (reason == 0 && dlTask.getFile() != null) {
            Log.e("UpdateChecker", "Download finished : file = " + dlTask.getFile().getAbsolutePath());
            uTask.getListener().onComplete(uTask, dlTask.getFile().getAbsolutePath(), dlTask.getStateChain());
        } else {
            uTask.getListener().onErrorWithType(uTask, reason, reasonStr, dlTask.getStateChain());
        }
    }

    static private class UpdateDownloadListener implements DownloadListener2 {
        float progress = 0.f;

        @Override
        public void onDownloadProgress(DownloadTask task, long dlnow, long dltotals) {
            Log.i("UpdateChecker", "DL: " + dlnow + "/" + dltotals);

            // Only a change of more than one percent, or reaching completion, is reported: from
            // 0.50, a value of 0.505 is skipped, while 0.52 is sent and becomes the new baseline.
            float newProgress = (float) dlnow / dltotals;
            if (newProgress - progress > 0.01 || newProgress >= 1.0) {
                progress = newProgress;

                try {
                    // If no task matches, the null dereference is caught and the event is dropped.
                    UpdateTask uTask = instance.tasks.findByRequest(task.getTaskInfo());
                    uTask.getListener().onProgress(uTask, progress);
                } catch (Throwable t) {
                }
            }
        }

        @Override
        public void onDownloadSuccess(final DownloadTask task) {
            Log.i("UpdateChecker", "onDownloadStatusChanged: " + task.getState() + " URL:" + task.getUrl());
            // Only state code 3 triggers onStart; other states are just logged.
            if (task.getState() == 3) {
                try {
                    UpdateTask uTask = instance.tasks.findByRequest(task.getTaskInfo());
                    uTask.getListener().onStart(uTask);
                } catch (Throwable t) {
                }
            }
        }

        @Override
        public void onDownloadFailed(DownloadTask task, int reason, String reasonStr) {
            instance.onDownloadResult(task, reason, reasonStr);
            // Resetting the counter lets the next download report from zero; this single counter
            // is shared by all downloads.
            progress = 0.f;
        }
    }

    public void downloadUpdate(UpdateTask task) {
        UpdateInfo updateInfo = task.getUpdateInfo();
        DownloadInfo dlInfo = new DownloadInfo();
        // When a patch is present, it replaces the full installer's URL, checksum and size.
        if (updateInfo.getPatch() != null) {
            dlInfo.url = updateInfo.getPatch().cdnUrl;
            dlInfo.md5 = updateInfo.getPatch().checksum;
            dlInfo.expectedSize = updateInfo.getPatch().fileSize;
        } else {
            dlInfo.url = updateInfo.getInstallerUrl();
            dlInfo.md5 = updateInfo.getChecksum();
            dlInfo.expectedSize = updateInfo.getFileSize();
        }
        Log.e("UpdateChecker", "DownloadURL: " + dlInfo.url);

        // Security updates, and devices whose build fingerprint starts with "generic", download
        // from scratch rather than resuming.
        if (updateInfo.getType().equals(UpdateInfo.TYPE_SECURITY) || Build.FINGERPRINT.startsWith("generic")) {
            dlInfo.resumable = false;
        } else {
            dlInfo.resumable = true;
        }
        if (task != null) {
            // The request is set before the download starts so that download events can find this
            // task.
            task.setRequest(dlInfo);
        }

        // check earlier download backup
        File backup = BackupManager.getInstance(context).loadBackup(updateInfo, dlInfo);
        // When a matching backup exists, no download runs and completion is reported with the
        // state chain "backup".
        if (backup == null) {
            DownloadManager.getInstance(context).obtainTask(dlInfo);
        } else if (task.getListener() != null) {
            task.getListener().onComplete(task, backup.getAbsolutePath(), "backup");
        }
    }

}
