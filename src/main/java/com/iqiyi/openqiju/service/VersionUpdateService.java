/*
 * Downloads a new APK, checks its MD5 against the expected value and can start the system
 * installer, reporting progress, success and failure by broadcast. onStartCommand takes the
 * download parameters from the intent, downloadApk prepares the target file and either installs a
 * matching existing file or starts an asynchronous HTTP download, and the handler callbacks check,
 * install and reset state. The downloading flag is shared by these paths: while it is set, a new
 * start request only changes whether the finished file is installed.
 */
package com.iqiyi.openqiju.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.StorageManager;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.Md5Utils;

import java.io.File;

public class VersionUpdateService extends Service {
    /**
     * Computed once when the class loads, so StorageManager must be usable by then.
     */
    public static final String DOWNLOAD_DIR = StorageManager.getInstance().getSubDir("new_apk");
    public static final String DOWNLOAD_APK_PATTERN = DOWNLOAD_DIR + "/qijuandroid_%s.apk";

    private File apkFile = null;
    private NotificationManager notificationManager = null;

    private Notification notification = null;
    private Intent launchIntent = null;
    private PendingIntent pendingIntent = null;

    private String downloadUrl = "";
    private String latestVersion = "";
    private String localVersion = "";
    private boolean downloadFileExists = false;
    private boolean forceUpdate = false;
    private boolean installAfterDownload = false;
    private String md5 = "";
    /**
     * Set in the handler's onStart and cleared in onSuccess and onFailure; while true,
     * onStartCommand does not start another download.
     */
    private boolean downloading = false;
    private int lastProgress = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (downloading) {
                // During a download, a new request can only switch installation on or off for the
                // file already being fetched.
                installAfterDownload = intent.getBooleanExtra("installAfterDownload", false);
                return super.onStartCommand(intent, flags, startId);
            } else {
                downloadUrl = intent.getStringExtra("downloadUrl");
                latestVersion = intent.getStringExtra("latestVersion");
                localVersion = intent.getStringExtra("localVersion");
                forceUpdate = intent.getBooleanExtra("forceUpdate", false);
                installAfterDownload = intent.getBooleanExtra("installAfterDownload", false);
                md5 = intent.getStringExtra("md5");

                // With an empty or missing URL, the fields are stored but nothing is downloaded.
                if (!TextUtils.isEmpty(downloadUrl)) {
                    downloadApk(downloadUrl);
                }
            }
        }

        return START_NOT_STICKY;
    }

    private void downloadApk(String downloadUrl) {
        // 创建新的下载目录
        prepareDownloadDir(StorageManager.getInstance().isMediaStorageReady());

        // 如果apk没有创建成功，就直接返回
        if (apkFile == null) {
            return;
        }

        // 再次获取最新的文件下载情况，判断文件是否已经存在、MD5是否一致
        if (downloadFileExists) {
            String md5str = Md5Utils.fileMd5(apkFile);
            LogUtil.logDebug("VersionUpdateService", "MD5 result = " + md5str);

            // An existing file is installed without a download only when its MD5 matches
            // (case-insensitively) and installation was requested; otherwise it is downloaded
            // again.
            if (md5str.equalsIgnoreCase(md5) && installAfterDownload) {
                sendVersionBroadcast("com.iqiyi.sec.versionupdate.success");
                this.installApk(apkFile);

                return;
            }
        }

        File downloadDir = new File(DOWNLOAD_DIR);
        if (!downloadDir.exists()) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(5000);
        // The handler writes the response body to a file inside downloadDir, and onSuccess renames
        // that file to apkFile.
        client.get(downloadUrl, new FileAsyncHttpResponseHandler(downloadDir) {
            @Override
            public void onStart() {
                super.onStart();

                downloading = true;
                lastProgress = 0;
            }

            @Override
            public void onProgress(long byteSent, long totalSize) {
                super.onProgress(byteSent, totalSize);

                // The product is computed in long arithmetic before the cast; for example, 2500000
                // of 10000000 bytes gives 25, and a broadcast is sent only when this whole percent
                // rises, so there are at most about 100 per download.
                int progress = (int) (100 * byteSent / totalSize);
                if (progress > lastProgress) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.iqiyi.sec.versionupdate.progress");
                    broadcastIntent.putExtra("downloadedByte", byteSent);
                    broadcastIntent.putExtra("totalSize", totalSize);

                    LogUtil.logDebug("VersionUpdateService", "download file byte = " + byteSent + ", total = " + totalSize + ", progress = " + 100 * byteSent / totalSize);
                    sendBroadcast(broadcastIntent);

                    lastProgress = progress;
                }
            }

            @Override
            public void onSuccess(int i, cz.msebera.android.httpclient.Header[] headers, File file) {
                LogUtil.logDebug("VersionUpdateService", "download file onSuccess");
                file.renameTo(apkFile);

                String md5str = Md5Utils.fileMd5(apkFile);
                LogUtil.logDebug("VersionUpdateService", "MD5 result = " + md5str);
                // The renamed file is checked again; a null or mismatched MD5 deletes it and
                // reports failure, so a bad file is never installed.
                if (md5str == null || !md5str.equalsIgnoreCase(md5)) {
                    apkFile.delete();
                    sendVersionBroadcast("com.iqiyi.sec.versionupdate.fail");
                    QijuApp.setDownloadFinished(true);
                    downloading = false;
                    return;
                }

                if (installAfterDownload) {
                    sendVersionBroadcast("com.iqiyi.sec.versionupdate.success");
                    VersionUpdateService.this.installApk(apkFile);
                }

                // Both outcomes mark the download finished in the app and clear downloading so
                // that a later request can start a new download.
                QijuApp.setDownloadFinished(true);
                downloading = false;
            }

            @Override
            public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, File file) {
                LogUtil.logDebug("VersionUpdateService", "download file onFailure");
                file.delete();
                sendVersionBroadcast("com.iqiyi.sec.versionupdate.fail");
                QijuApp.setDownloadFinished(true);
                downloading = false;
            }
        });
    }

    private void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N on, the file is shared through a FileProvider content URI with a read
        // grant; the authority must match the provider the app declares. Older versions use a
        // plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = "com.iqiyi.openqiju.fileProvider";
            Uri apkUri = FileProvider.getUriForFile(QijuApp.getAppContext(), authority, apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    private void prepareDownloadDir(boolean mediaStorageReady) {

        if (mediaStorageReady) {
            File downloadDir = new File(DOWNLOAD_DIR);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            if (downloadDir.exists()) {
                // If the path exists as a regular file, it is deleted and created again as a
                // directory.
                if (!downloadDir.isDirectory()) {
                    downloadDir.delete();
                    downloadDir.mkdirs();
                }
            } else {
                downloadDir.mkdirs();
            }

            // 创建 downloadApk
            String newApkFile = String.format(DOWNLOAD_APK_PATTERN, latestVersion);
            apkFile = new File(newApkFile);
            downloadFileExists = apkFile.exists();
        }
    }

    private void sendVersionBroadcast(String action) {
        // Every status broadcast carries the current request's parameters, so a receiver can show
        // or retry the update without other state.
        Intent sendBroadcast = new Intent();
        sendBroadcast.setAction(action);
        sendBroadcast.putExtra("forceUpdate", forceUpdate);
        sendBroadcast.putExtra("downloadUrl", downloadUrl);
        sendBroadcast.putExtra("remoteVerCode", latestVersion);
        sendBroadcast.putExtra("localVerCode", localVersion);
        sendBroadcast.putExtra("md5", md5);
        sendBroadcast(sendBroadcast);
    }
}
