/*
 * Answers process and device questions using ActivityManager and Build, and sets up MiPush
 * registration. initPush first writes a fixed app id and key to UserPrefs when either stored value
 * is empty. It then registers only when isMainProcess finds the current pid running under the bare
 * package name. isHuaweiDevice reads the brand through getDeviceBrand, which caches Build.BRAND in
 * UserPrefs on first use.
 */
package com.iqiyi.openqiju.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;

import com.iqiyi.openqiju.prefs.UserPrefs;

import java.util.List;

public class AppUtils {

	/**
	 * 判断当前应用程序是否在前台运行
	 */
	public static boolean isAppInForeground(Context context) {
		if (context == null) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appList = am.getRunningAppProcesses();

		// getRunningAppProcesses can return null on some platform versions, which is checked
		// here.
		if (appList == null || appList.size() == 0) {
			return false;
		}

		// A process counts only if its name equals the package name exactly, so a foreground
		// secondary process named with a suffix after the package name never makes this return
		// true.
		for (RunningAppProcessInfo running : appList) {
			if (running.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && running.processName.equals(context.getPackageName())) {
				return true;
			}
		}

		return false;
	}

	// 获取设备品牌
	private static String getDeviceBrand(Context context) {
		String brandString = UserPrefs.getDeviceBrand(context);
		// An empty stored brand means it is not cached yet. Build.BRAND is saved then, so later
		// calls read prefs only.
		if (brandString.equals("")) {
			String ss = Build.BRAND;
			UserPrefs.setDeviceBrand(context, ss);
			return ss;
		} else {
			return brandString;
		}
	};

	public static boolean isMainProcess(Context context) {
		List<RunningAppProcessInfo> processInfos = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		String mainProcessName = context.getPackageName();
		int myPid = android.os.Process.myPid();
		if (processInfos == null) {
			return false;
		}
		for (RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isPushConfigured(Context context) {
		return !UserPrefs.getPushAppId(context).equals("") && !UserPrefs.getPushAppKey(context).equals("");
	}
	
	public static boolean isHuaweiDevice(Context context) {
		String brand = getDeviceBrand(context);

		// The comparison ignores case, so stored values such as HUAWEI or honor also match.
		return brand.equalsIgnoreCase("Huawei") || brand.equalsIgnoreCase("HONOR");
	}
	
	public static void initPush(Context context) {
		// isPushConfigured needs both id and key to be non-empty, so one missing value causes both
		// to be rewritten.
		if (!isPushConfigured(context)) {
			// 保存小米推送的AppID和AppKey
			UserPrefs.setPushAppId(context, "YOUR_MIPUSH_APP_ID");
			UserPrefs.setPushAppKey(context, "YOUR_MIPUSH_APP_KEY");
		}

		// 仅在主进程注册小米推送
		if (isMainProcess(context)) {
			// Both values are read back from prefs, so a pair stored earlier is used instead of
			// the fixed values above.
			com.xiaomi.mipush.sdk.MiPushClient.registerPush(context, UserPrefs.getPushAppId(context), UserPrefs.getPushAppKey(context));
		}
	}
}
