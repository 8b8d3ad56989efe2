package com.iqiyi.falcon.chipmunk_bridge;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.iqiyi.falcon.utils.FileSystemHelper;
import com.iqiyi.falcon.utils.RuntimeManager;
import com.iqiyi.falcon.utils.VersionUtils;
import com.iqiyi.update.AppInfo;
import com.iqiyi.update.UpdateChecker;

import java.util.HashMap;

/**
 * The periodic check: builds app info and request parameters and hands the result to
 * FalconChipmunkBridge$3$1.
 */
final class FalconChipmunkBridge$3 implements Runnable {
	final Application application;

	@Override
	public void run() {
		// Cleared at the start of each run; every result path sets it back through
		// rescheduleUpdateWorkerTask.
		FalconChipmunkBridge.canReenter = false;
		PackageInfo currentPkgInfo = RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).getCurrentRuntime();
		final UpdateChecker checker = UpdateChecker.getInstance(FalconChipmunkBridge.sAppContext);
		// With no current runtime, the check still sends the installed version code under a fixed
		// package name.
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
		// Sent inverted: true means the runtime is disabled.
		extraParams.put("forbidden", Boolean.toString(!RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).getFalconEnable()));
		boolean is64bit;
		try {
			is64bit = FileSystemHelper.is64bit();
		} catch (UnsatisfiedLinkError e) {
			// Without libfshelper the platform answers.
			is64bit = android.os.Process.is64Bit();
		}
		extraParams.put("is64bit", Boolean.toString(is64bit));

		// requestParams is set by startInThread before the first run, so this check only matters
		// if that ordering changes.
		if (FalconChipmunkBridge.requestParams != null) {
			extraParams.put("system_webview_version", Integer.toString(FalconChipmunkBridge.requestParams.systemWebViewVersion));
			extraParams.put("max_webview_version", Integer.toString(FalconChipmunkBridge.requestParams.maxVersion));
			extraParams.put("min_webview_version", Integer.toString(FalconChipmunkBridge.requestParams.minVersion));
		}

		// An optional test tag stored in private preferences is sent only when present.
		SharedPreferences testSP = application.getSharedPreferences("chipmunk_test_tag", Context.MODE_PRIVATE);
		String tag = testSP.getString("test_tag", null);
		if (tag != null) {
			extraParams.put("test_tag", tag);
		}

		checker.checkUpdate(appInfo, extraParams, null, new FalconChipmunkBridge$3$1(this, checker));
	}

	 FalconChipmunkBridge$3(Application application) {
		this.application = application;
	}

}
