/*
 * Asks the server whether a newer app version exists, reports the answer as a broadcast with
 * action com.iqiyi.sec.versionupdate, and can start VersionUpdateService to download a version.
 * checkForUpdate runs only with a non-empty auth cookie, and only when forced or when
 * shouldCheckUpdate finds a full day since the stored last check time. The callback maps the
 * returned Participant onto broadcast extras and saves the latest version in UserPrefs.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.model.Participant;
import com.iqiyi.openqiju.service.VersionUpdateService;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

public class VersionUpdateChecker {

	public static synchronized void checkForUpdate(Context context, final boolean forceCheck) {
		if((shouldCheckUpdate() || forceCheck) && !TextUtils.isEmpty(QijuApp.getUserInfo().getAuthCookie())) {
			ContactApi.checkVersion(context, TimeAndTextUtils.getAppVersionName(context), QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getAuthCookie(), new UIUtils.UIResponseCallback2() {
				
				@Override
				public void uiCallback(Context context, Object obj) {
					Participant participant = (Participant)obj;
					handleVersionInfo(context, participant);
				}
				
				@Override
				public void uiCallbackError(Context context, String code, String msg) {
					// A failed forced check still broadcasts, with remote and local versions set
					// equal; a failed unforced check sends nothing.
					if(forceCheck) {
						Intent intent = new Intent();
						intent.putExtra("remoteVerCode", "1.0");
						intent.putExtra("localVerCode", "1.0");
						intent.setAction("com.iqiyi.sec.versionupdate");
						intent.putExtra("forceCheck", forceCheck);
						context.sendBroadcast(intent);
					}
				}

				public void handleVersionInfo(Context context, Participant participant) {
					try {
						if(participant != null) {
							// The Participant fields carry version data here: name is the latest
							// version, phone the download URL, selected the force-update flag and
							// avatar the md5.
							String latestVersion = participant.getName();
							String currentVersion = TimeAndTextUtils.getAppVersionName(context);
							
							Intent intent = new Intent();
							intent.setAction("com.iqiyi.sec.versionupdate");
							intent.putExtra("remoteVerCode", latestVersion);
							intent.putExtra("localVerCode", currentVersion);
                            intent.putExtra("downloadUrl", participant.getPhone());
                            intent.putExtra("forceUpdate", participant.isSelected());
							intent.putExtra("forceCheck", forceCheck);
							intent.putExtra("md5", participant.getAvatar());
							context.sendBroadcast(intent);

							UserPrefs.saveLatestVersion(QijuApp.getContext(), latestVersion);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Extras here use the latestVersion and localVersion keys, not the remoteVerCode and
	 * localVerCode keys of the broadcast.
	 */
	public static void startUpdateService(Context context, String downloadUrl, String remoteVersion, String localVersion,
										  boolean forceUpdate, boolean installAfterDownload, String md5) {
		Intent intent = new Intent(context, VersionUpdateService.class);
		intent.putExtra("downloadUrl", downloadUrl);
		intent.putExtra("latestVersion", remoteVersion);
		intent.putExtra("localVersion", localVersion);
		intent.putExtra("forceUpdate", forceUpdate);
		intent.putExtra("installAfterDownload", installAfterDownload);
		intent.putExtra("md5", md5);
		context.startService(intent);
	}
	
	private static boolean shouldCheckUpdate() {
		long lastCheckTime = UserPrefs.getLastCheckTime(QijuApp.getContext());
		// A stored -1 means no check time has been recorded, so a check is due.
		if(lastCheckTime == -1)
			return true;
		
		// Integer division floors to whole hours: 23 h 59 min gives 23, so no check until a full
		// 24 hours have passed.
		long hours = (System.currentTimeMillis() - lastCheckTime) / 1000 / 60 / 60;
		return hours >= 24;
	}
}
