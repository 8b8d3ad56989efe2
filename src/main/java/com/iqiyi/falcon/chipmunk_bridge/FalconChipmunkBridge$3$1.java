package com.iqiyi.falcon.chipmunk_bridge;

import android.util.Log;

import com.iqiyi.falcon.utils.RuntimeManager;
import com.iqiyi.falcon.utils.StatUpload;
import com.iqiyi.update.UpdateChecker;
import com.iqiyi.update.UpdateListener;
import com.iqiyi.update.UpdateTask;

import java.util.ArrayList;

/**
 * Receives the result of one update check and its download, and chooses full or diff install.
 */
class FalconChipmunkBridge$3$1 implements UpdateListener {
	// 0: full install, 1: diff install, 2: full install after a diff install
	int installState = 0;
	final FalconChipmunkBridge$3 outer;
	final UpdateChecker checker;

	@Override
	public void onComplete(UpdateTask task, String downloadPath, String md5) {
		Log.d(FalconChipmunkBridge.TAG, "Start install path = " + downloadPath);
		if (task.getUpdateInfo().getPatch() == null) {
			Log.d(FalconChipmunkBridge.TAG, "Start installLocalRuntime ");
			// Marks a full install that follows a failed diff, so the report can tell it apart.
			if (installState == 1) {
				installState = 2;
			}
			RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).installLocalRuntime(
				downloadPath, new FalconChipmunkBridge$3$1$1(this, task, md5));
		} else {
			installState = 1;
			RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).extractRuntimeDiffApk(
				downloadPath, new FalconChipmunkBridge$3$1$2(this, task, md5));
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
		for (FalconChipmunkBridge.Delegate callback : callbacks) {
			if (callback == null) continue;;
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
		int localVcode = 0;
		int pubVcode = 0;
		try {
			localVcode = task.getApp().getVersionCode();
			pubVcode = task.getUpdateInfo().getVersionCode();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// A failed diff download retries once as a full download; after clearDiffInfo this branch
		// cannot repeat.
		if (task.getUpdateInfo().getPatch() != null) {
			task.getUpdateInfo().removePatch();
			checker.downloadUpdate(task);
			return;
		}

		int errorCode;
		// Maps download errors -1..-3 to -101..-103; anything else is reported as -100.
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

		// Same as rescheduleUpdateWorkerTask but leaves canReenter false, so start() cannot pull
		// the check forward.
		FalconChipmunkBridge.uiMessageHandler.removeCallbacks(FalconChipmunkBridge.updateWorker);
		FalconChipmunkBridge.uiMessageHandler.postDelayed(FalconChipmunkBridge.updateWorker, 3600000L);
	}

	@Override
	public void onError(UpdateTask task, int error, String errorMsg) {
		Log.e(FalconChipmunkBridge.TAG, "onUpdateCheckFailed errCode = " + error + " ErrorMsg: " + errorMsg);
		// Codes 1 and 2 retry in one hour; code 3 turns the runtime on and checks again in 10
		// seconds.
		if (error == 2) { // falcon gets disabled
			RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).setFalconEnable(false);
			FalconChipmunkBridge.rescheduleUpdateWorkerTask(3600000);
		} else if (error == 3) {
			RuntimeManager.getInstanceFromApp(FalconChipmunkBridge.sAppContext).setFalconEnable(true);
			FalconChipmunkBridge.rescheduleUpdateWorkerTask(10000);
		} else if (error == 1) {
			FalconChipmunkBridge.rescheduleUpdateWorkerTask(3600000);
		} else {
			// Other codes are reported as -120, with the raw code in the extra field and -1 as the
			// published version.
			int localVcode = task.getApp().getVersionCode();
			StatUpload.uploadFalconInstall(FalconChipmunkBridge.sAppContext, localVcode, -1, installState,
				-120, errorMsg, Integer.toString(error));
			FalconChipmunkBridge.rescheduleUpdateWorkerTask(3600000);
		}
		FalconChipmunkBridge.cleanDownloadCacheFiles();
	}

	 FalconChipmunkBridge$3$1(FalconChipmunkBridge$3 outer, UpdateChecker checker) {
		this.outer = outer;
		this.checker = checker;
	}

}
