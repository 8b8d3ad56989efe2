/*
 * Base screen that keeps each subclass registered with the app, listens for app-wide broadcasts
 * while visible, and turns them into dialogs for forced logout, version updates, download progress
 * and app rating. onStart builds and registers a fresh receiver and onStop unregisters it, so
 * broadcasts are handled only between those calls. The receiver routes each action to a handler
 * that shows a ConfirmDialog or updates the progress dialog, and update choices end in
 * VersionUpdateChecker.startUpdateService. The rating flow spans showRateActivity,
 * onActivityResult and onResume, which share startRatingTime and the static rateCanceled flag.
 */
package com.iqiyi.openqiju.ui.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.renvaza.common.NetworkUtils;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.http.request.RequestCanceller;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.manager.AppRatingManager;
import com.iqiyi.openqiju.manager.VersionUpdateChecker;
import com.iqiyi.openqiju.service.VersionUpdateService;
import com.iqiyi.openqiju.ui.activity.GroupVideoChatActivity;
import com.iqiyi.openqiju.ui.activity.PeerVideoChatActivity;
import com.iqiyi.openqiju.ui.activity.RateActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.dialog.UpdateProgressDialog;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {

    private static boolean isActive = true;
    private long startRatingTime = 0;
    private static Long timeStamp;
    private static boolean rateCanceled = false;

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Paired with unregisterActivity in onDestroy, so the app's activity list holds this
        // instance exactly for its created lifetime.
        QijuApp.registerActivity(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        QijuApp.unregisterActivity(this);
        // Pending requests tagged with any string from getCancelledRequestTag are cancelled, so
        // their callbacks do not reach a destroyed activity.
        RequestCanceller.cancelRequests(this, getCancelledRequestTag());
    }

    protected void onStop() {
        super.onStop();
        // mBroadcast is only non-null after onStart has run initBroadcast, which keeps this from
        // unregistering a receiver that was never registered.
        if (mBroadcast != null) {
            unregisterReceiver(mBroadcast);
        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        // A finished download makes the progress dialog stale, so it is closed when the user comes
        // back to this screen.
        if (QijuApp.isNewVersionDownloaded()&& mUpdateDialog != null) {
            LogUtil.logDebug("VersionUpdateService", "sNewVersionDownloadedComplete = true");
            mUpdateDialog.dismiss();
            mUpdateDialog = null;
        }
        // A non-zero startRatingTime means showRateActivity launched the rating screen and we are
        // now returning from it. onActivityResult runs before onResume, so rateCanceled already
        // reflects that result. Example: launched at t and resumed at t+12000 without cancelling,
        // 12000 > 10000, so rating is marked dismissed and the thanks toast shows; resumed at
        // t+4000, nothing is shown.
        if (startRatingTime != 0){
            if (!rateCanceled && System.currentTimeMillis() - startRatingTime > 10000L){
                // The second argument repeats the enclosing test, so inside this branch it is
                // always true.
                AppRatingManager.setRatingDismissed(this, System.currentTimeMillis() - startRatingTime > 10000L);
                ToastManager.show(getString(R.string.qiju_hint_thank_rate), Toast.LENGTH_LONG);
            }
            // Both values are reset on every return so the next rating attempt starts clean;
            // rateCanceled is static and would otherwise carry into other screens.
            rateCanceled = false;
            startRatingTime = 0;
        }
    }

    protected void onStart() {
        super.onStart();
        // A new receiver is created on every start and released in onStop, keeping broadcast
        // handling to the visible period.
        initBroadcast();
    }

    /**
     * Subclasses can override this to add their own request tags; the default list holds only
     * "QijuRequest".
     */
    protected List<String> getCancelledRequestTag() {
        List<String> list = new ArrayList<String>();
        list.add("QijuRequest");
        return list;
    }
    private BaseActivity.ActionReceiver mBroadcast = null;

    /**
     * Registers one receiver for the kickoff, version check, download progress, download success,
     * download failure and rating actions; ActionReceiver matches these exact strings.
     */
    private void initBroadcast() {
        mBroadcast = new BaseActivity.ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.iqiyi.sec.check.kickoff");
        intentFilter.addAction("com.iqiyi.sec.versionupdate");
        intentFilter.addAction("com.iqiyi.sec.versionupdate.progress");
        intentFilter.addAction("com.iqiyi.sec.versionupdate.success");
        intentFilter.addAction("com.iqiyi.sec.versionupdate.fail");
        intentFilter.addAction("com.iqiyi.sec.check.rate");
        // From Android 13 on, only this app's own broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcast, intentFilter);
        }
    }

    /**
     * Inner class so that each action can call this activity's private dialog helpers directly.
     */
    private class ActionReceiver extends BroadcastReceiver {

        /**
         * Actions are compared in a fixed order and at most one branch runs; an action not listed
         * is ignored.
         */
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            if (paramAnonymousIntent.getAction().equals("com.iqiyi.sec.check.kickoff")) {
                LogUtil.logDebug("KickoffService", "you are kicked off.");
                onReceiveKickoff(paramAnonymousContext);
            } else if (paramAnonymousIntent.getAction().equals("com.iqiyi.sec.versionupdate")) {
               onReceiveVersionCheck(paramAnonymousContext, paramAnonymousIntent);
            } else if (paramAnonymousIntent.getAction().equals("com.iqiyi.sec.versionupdate.progress")) {
                // Both sizes default to 0 when the sender leaves out the extra.
                long byteDown = paramAnonymousIntent.getLongExtra("downloadedByte", 0);
                long totalSize = paramAnonymousIntent.getLongExtra("totalSize", 0);
                // Computed in long before the int cast so byteDown * 100 cannot overflow for large
                // files. Example: 512 of 2048 bytes gives 51200 / 2048 = 25.
                int progress = (int) (byteDown * 100 / totalSize);
                LogUtil.logDebug("VersionUpdateService", "download file byteDown = " + byteDown + ", total = " + totalSize + ", progress = " + progress);
                setUpdateProgress(progress);
            } else if (paramAnonymousIntent.getAction().equals("com.iqiyi.sec.versionupdate.success")) {
                // Success and failure are handled the same way: the progress dialog closes and the
                // update prompt is shown again from the same extras.
                reset2UpdateDialog(paramAnonymousIntent);
            } else if (paramAnonymousIntent.getAction().equals("com.iqiyi.sec.versionupdate.fail")) {
                reset2UpdateDialog(paramAnonymousIntent);
            } else if (paramAnonymousIntent.getAction().equals("com.iqiyi.sec.check.rate")) {
                showRateActivity();
            }
        }
    }

    private void onReceiveKickoff(final Context paramContext) {
        // During a peer or group video call nothing is cleared and no dialog appears; the call is
        // only logged.
        if (!(this instanceof PeerVideoChatActivity) && !(this instanceof GroupVideoChatActivity)) {
            // Login info is cleared right away, before the user answers, so the session is already
            // invalid while the dialog is showing.
            ShareUtils.clearLoginInfo(paramContext);
            // Not cancelable, so the user has to press the relogin button, which also clears user
            // info and the account cache.
            final ConfirmDialog dialog = new ConfirmDialog.ConfirmDialogBuilder(this)
                    .setTitle(
                            getString(R.string.qiju_hint_login_invalid))
                    .setMessage(
                            paramContext.getString(R.string.qiju_hint_login_invalid_detail))
                    .setCancelable(false)
                    .setItems(new String[]{getString(R.string.qiju_hint_relogin)},
                            new DialogInterface.OnClickListener[]{
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.cancel();
                                            ShareUtils.clearUserInfo(paramContext);
                                            ShareUtils.clearAccountCache(paramContext);
                                        }
                                    }
                            })
                    .create();
            dialog.show();
        }else{
            LogUtil.logDebug("KickoffService", "In video call, delay kicked off.");
        }

    }

    /**
     * Loading dialog shown by showVersionCheckProgress while a version check runs.
     */
    private BaseProgressDialog mLoadingDialog;
    /**
     * Download progress dialog; null whenever no download progress is on screen.
     */
    private UpdateProgressDialog mUpdateDialog;

    private void onReceiveVersionCheck(final Context context,Intent intent) {
        //remote version
        String remoteVerCode = intent.getStringExtra("remoteVerCode");
        //local version
        String localVerCode = intent.getStringExtra("localVerCode");
        String downloadUrl = intent.getStringExtra("downloadUrl");
        // forceUpdate picks the non-cancelable dialog with an exit option; forceCheck makes a
        // result appear even when no newer version exists.
        boolean forceUpdate = intent.getBooleanExtra("forceUpdate", false);
        boolean forceCheck = intent.getBooleanExtra("forceCheck", false);
        String md5 = intent.getStringExtra("md5");

        // hasNewVersion is true only when the local version is below the remote one; it is stored
        // in QijuApp whichever branch follows.
        boolean hasNewVersion = TimeAndTextUtils.isVersionLess(localVerCode, remoteVerCode);
        QijuApp.setVersionCheckResult(hasNewVersion);
        // With forceCheck the loading dialog from showVersionCheckProgress is closed first, and
        // every outcome, including "already newest", gets a dialog.
        if(forceCheck){
            dissmissVersionCheckProgress();
            if(!hasNewVersion){
                showNoNewVersionDialog();
            } else if(!forceUpdate) {
                showGeneralUpdateDialog(remoteVerCode,localVerCode, downloadUrl, md5);
            } else {
                showForceUpdateDialog(remoteVerCode, localVerCode, downloadUrl, md5);
            }
        } else if(hasNewVersion) {
            if(!forceUpdate) {
                showGeneralUpdateDialog(remoteVerCode,localVerCode, downloadUrl, md5);
            } else {
                showForceUpdateDialog(remoteVerCode,localVerCode, downloadUrl, md5);
            }
        }
    }

    private void reset2UpdateDialog(Intent intent)
    {
        // Closes the progress dialog before showing a new prompt, so the two are never on screen
        // together.
        dissmissUpdateProgress();
        String remoteVerCode = intent.getStringExtra("remoteVerCode");
        //local version
        String localVerCode = intent.getStringExtra("localVerCode");
        String downloadUrl = intent.getStringExtra("downloadUrl");
        boolean forceUpdate = intent.getBooleanExtra("forceUpdate", false);
        String md5 = intent.getStringExtra("md5");
        if(!forceUpdate) {
            showGeneralUpdateDialog(remoteVerCode,localVerCode, downloadUrl, md5);
        } else {
            showForceUpdateDialog(remoteVerCode,localVerCode, downloadUrl, md5);
        }
    }

    /**
     * Cancelable prompt with a "remind later" button and an "upgrade now" button; the version
     * strings fill the message's two format slots, local version first.
     */
    private void showGeneralUpdateDialog(final String remoteVer, final String localVer, final String downloadUrl, final String md5) {
        String msg = String.format(getResources().getString(R.string.qiju_hint_find_new_version), localVer, remoteVer);
        final ConfirmDialog dialog = new ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(getString(R.string.qiju_hint_upgrade_version))
                .setMessage(msg)
                .setCancelable(true)
                .setItems(
                        new String[]{
                                getResources().getString(R.string.qiju_hint_remind_later),
                                getResources().getString(R.string.qiju_hint_upgrade_immediately)
                        },
                        new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                        // The time of the dismissal is saved to UserPrefs whether
                                        // or not a background download starts.
                                        UserPrefs.saveTimeStamp(QijuApp.getAppContext(), System.currentTimeMillis());
                                        // A background download starts only when no APK for this
                                        // remote version is already in the download folder and the
                                        // connection is type 1 or 3. Its flags are forceUpdate
                                        // false and installAfterDownload false, the same order
                                        // checkInternet passes them in.
                                        if(!isDownloadApkExist(remoteVer)){
                                            // download in the background only on connection types 1 and 3
                                            if(NetworkUtils.getConnectionType(BaseActivity.this) == 1
                                                    || NetworkUtils.getConnectionType(BaseActivity.this) == 3){
                                                VersionUpdateChecker.startUpdateService(BaseActivity.this, downloadUrl, remoteVer, localVer,false,false,md5);
                                            }
                                        }
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                        // checkInternet returns true only on connection types 1 or
                                        // 3; on any other type it shows its own confirmation
                                        // dialog, which starts the download itself, so the service
                                        // is started once either way.
                                        if(checkInternet(remoteVer, localVer, downloadUrl, false, true,md5)){
                                            VersionUpdateChecker.startUpdateService(BaseActivity.this, downloadUrl, remoteVer, localVer, false, true,md5);
                                            showUpdateProgress();
                                        }
                                    }
                                }
                        })
                .create();
        dialog.show();
    }

    /**
     * Same prompt as the general dialog but not cancelable, and the first button exits the app, so
     * the user must upgrade or leave.
     */
    private void showForceUpdateDialog(final String remoteVer, final String localVer, final String downloadUrl, final String md5) {
        String msg = String.format(getResources().getString(R.string.qiju_hint_find_new_version), localVer, remoteVer);
        final ConfirmDialog dialog = new ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(getString(R.string.qiju_hint_upgrade_version))
                .setMessage(msg)
                .setCancelable(false)
                .setItems(
                        new String[]{
                                getResources().getString(R.string.qiju_hint_exit_immediately),
                                getResources().getString(R.string.qiju_hint_upgrade_immediately)
                        },
                        new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                        QijuApp.exitApp();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                        // Both flags are true here, so the service is told the
                                        // update is forced and must install once the download
                                        // finishes.
                                        if(checkInternet(remoteVer, localVer, downloadUrl, true, true,md5)){
                                            VersionUpdateChecker.startUpdateService(BaseActivity.this, downloadUrl, remoteVer, localVer, true, true,md5);
                                            showUpdateProgress();
                                        }
                                    }
                                }
                        })
                .create();
        dialog.show();
    }

    private boolean checkInternet(final String remoteVerName, final String localVerName, final String downloadUrl,
                                  final boolean forceUpdate, final boolean installAfterDownload, final String md5){
        // On connection types other than 1 and 3 the download needs explicit consent. Returning
        // false tells the caller not to start it, because this dialog's second button starts the
        // service and progress dialog with the same arguments.
        if(NetworkUtils.getConnectionType(BaseActivity.this) != 1
                && NetworkUtils.getConnectionType(BaseActivity.this)
                != 3){
            final ConfirmDialog dialog = new ConfirmDialog.ConfirmDialogBuilder(this)
                    .setTitle(getString(R.string.qiju_hint_download_new))
                    .setMessage(getResources().getString(R.string.qiju_hint_currently_mobile_network))
                    .setCancelable(false)
                    .setItems(
                            new String[]{
                                    getResources().getString(R.string.qiju_hint_download_not_now),
                                    getResources().getString(R.string.qiju_hint_download_immediately)
                            },
                            new DialogInterface.OnClickListener[]{
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // "Not now" only closes the dialog; no download starts
                                            // and no timestamp is saved.
                                            dialog.cancel();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.cancel();

                                            VersionUpdateChecker.startUpdateService(BaseActivity.this, downloadUrl, remoteVerName, localVerName, forceUpdate,
                                                    installAfterDownload,md5);
                                            showUpdateProgress();
                                        }
                                    }
                            }
                    )
                    .create();
            dialog.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shown only for a forceCheck result where the local version is not below the remote one; its
     * single button only closes it.
     */
    private void showNoNewVersionDialog(){
        String msg =  getResources().getString(R.string.qiju_hint_newest_version);
        final ConfirmDialog dialog = new ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(getString(R.string.qiju_hint_check_version))
                .setMessage(msg)
                .setCancelable(false)
                .setItems(
                        new String[]{
                                getString(R.string.qiju_hint_confirm)
                        },
                        new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                }
                        }
                )
                .create();
        dialog.show();
    }

    /**
     * As a side effect, the download folder is created if it is missing. The APK path comes from
     * formatting the service's file pattern with the version string, so it matches the file name
     * the service uses.
     */
    private boolean isDownloadApkExist(String versionCode) {
        File file = new File(VersionUpdateService.DOWNLOAD_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        String target = String.format(VersionUpdateService.DOWNLOAD_APK_PATTERN, versionCode);
        File targetFile = new File(target);
        return targetFile.exists();
    }

    private void showUpdateProgress() {
        // Any earlier progress dialog is closed first, so at most one is on screen and
        // mUpdateDialog always refers to the visible one.
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
        }
        mUpdateDialog = UpdateProgressDialog.show(this, getResources().getString(R.string.qiju_hint_upgrading), false);
    }

    private int mProgress = 0;

    /**
     * Progress broadcasts that arrive while no progress dialog is open are dropped.
     */
    private void setUpdateProgress(int progress) {
        if (mUpdateDialog != null) {
            mUpdateDialog.setProgress(progress);
        }
    }

    private void dissmissUpdateProgress() {
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
            // Set to null so onResume and later calls treat the dialog as gone.
            mUpdateDialog = null;
        }
    }

    /**
     * Public so callers can show a loading dialog before starting a check; a forceCheck result
     * closes it through dissmissVersionCheckProgress.
     */
    public void showVersionCheckProgress() {
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = BaseProgressDialog.show(this, null, getResources().getString(R.string.qiju_hint_loading), false);
    }

    private void dissmissVersionCheckProgress() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void showRateActivity(){
        // The launch time is recorded for onResume, which uses it to judge how long the user spent
        // on the rating screen.
        startRatingTime = System.currentTimeMillis();
        // Request code 0 is the value onActivityResult checks to recognise the rating screen's
        // result.
        startActivityForResult(new Intent(this,RateActivity.class), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==0){
            // Only the rating request is handled; a result that is neither cancelled nor OK leaves
            // rateCanceled unchanged.
            if(resultCode == RESULT_CANCELED){
                rateCanceled = true;
            }else if (resultCode == RESULT_OK){
                rateCanceled = false;
            }
        }
    }
}
