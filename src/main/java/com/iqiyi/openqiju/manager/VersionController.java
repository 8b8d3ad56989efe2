/*
 * Checks a server for a newer app version and starts its download. checkUpdateInfo queries
 * ContactApi when a day has passed since the stored check time or the caller forces it, then
 * broadcasts the result inside the app for a receiver to act on. generalUpdate hands a chosen URL
 * and version to VersionUpdateService.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;
import android.content.Intent;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.bean.VersionInfo;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.service.VersionUpdateService;
import com.iqiyi.openqiju.sharedpreference.PrefUtils;
import com.iqiyi.openqiju.utils.StringUtils;
import com.iqiyi.openqiju.utils.UIUtils;

public class VersionController {

	public static final String BROADCASTACTION_CHECK_VERSION = "com.iqiyi.sec.versionupdate";

	/**
	 * These are unit factors for turning elapsed milliseconds into hours, which are compared
	 * against a day of 24 hours.
	 */
	private static final int mMillionSecond = 1000;
	private static final int mMinute = 60;
	private static final int mHour = 60;
	private static final int mDay = 24;

	/**
	 * Synchronized on the class, and requires QijuApp user info to be present because its user id
	 * and cookie are read here.
	 */
	public synchronized static void checkUpdateInfo(final Context context,
			final boolean forceCheck) {
		if (needUpdate() || forceCheck) {
			ContactApi.versionCheck(context,
					StringUtils.getVersion(context), QijuApp.getUserInfo()
							.getUserId(), QijuApp.getUserInfo().getAuthCookie(),
					new UIUtils.UIResponseCallback2<VersionInfo>() {

						@Override
						public void uiCallback(Context context,
								VersionInfo response) {
							if (response != null) {
								try {
									String remoteVerCode = response.getLatestVersion();
									String localVerCode = StringUtils.getVersion(context);
									Intent intent = new Intent();
									intent.setAction(BROADCASTACTION_CHECK_VERSION);
									// setPackage restricts delivery to receivers in this app.
									intent.setPackage(context.getPackageName());
									intent.putExtra("remoteVerCode", remoteVerCode);
									intent.putExtra("localVerCode", localVerCode);
									intent.putExtra("downloadUrl", response.getUrl());
									intent.putExtra("forceUpdate", response.isForceUpdate());
									// forceCheck is passed along so the receiver knows whether the
									// check was forced.
									intent.putExtra("forceCheck", forceCheck);

									context.sendBroadcast(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void uiCallbackError(Context context,
								String errCode, String errString) {

						}
					});
		}
	}

	public static void generalUpdate(Context context, String url,
			String version) {
		Intent intent = new Intent(context, VersionUpdateService.class);
		intent.putExtra("downloadUrl", url);
		intent.putExtra("latestVersion", version);
		context.startService(intent);
	}

	private static boolean needUpdate() {
		long iTime = PrefUtils.getVersionUpdateTime(QijuApp.getContext());
		// A value of -1 is read as no stored time, so a check is due.
		if (iTime == -1)
			return true;

		long now = System.currentTimeMillis();

		// This gives whole hours elapsed: for example, 90,000,000 ms / 1000 / 60 / 60 = 25 hours,
		// which meets the 24-hour threshold.
		long more = (now - iTime) / mMillionSecond / mMinute / mHour;
		if (more >= mDay) {
			return true;
		}
		return false;
	}
}
