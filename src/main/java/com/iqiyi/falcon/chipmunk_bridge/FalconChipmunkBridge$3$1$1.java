package com.iqiyi.falcon.chipmunk_bridge;

import android.util.Log;

import com.iqiyi.falcon.utils.RuntimeManager;
import com.iqiyi.falcon.utils.StatUpload;
import com.iqiyi.update.UpdateTask;

import java.util.ArrayList;

/**
 * Handles the result of a full runtime install; any failure retries the whole check after one
 * hour.
 */
class FalconChipmunkBridge$3$1$1 implements RuntimeManager.OnInstallStatusListener {

	final FalconChipmunkBridge$3$1 outer;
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
		// Missing app or update info leaves the version codes at 0 for the report.
		try {
			localVcode = task.getApp().getVersionCode();
			pubVcode = task.getUpdateInfo().getVersionCode();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		StatUpload.uploadFalconInstall(FalconChipmunkBridge.sAppContext, localVcode, pubVcode, outer.installState, errCode, errorMsg, extra);
		// The one-hour retry is scheduled on failure only; on success no further check is queued
		// here.
		if (errCode != 0) {
			FalconChipmunkBridge.rescheduleUpdateWorkerTask(3600000);
		}

		ArrayList<FalconChipmunkBridge.Delegate> callbacks = new ArrayList<>();
		synchronized (FalconChipmunkBridge.class) {
			callbacks.addAll(FalconChipmunkBridge.sCallbacks);
		}
		for (FalconChipmunkBridge.Delegate callback : callbacks) {
			// Every completion, success or failure, reaches delegates through onUpdateError;
			// errCode 0 means success.
			if (callback == null) continue;;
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

	 FalconChipmunkBridge$3$1$1(FalconChipmunkBridge$3$1 outer, UpdateTask task, String extra) {
		this.outer = outer;
		this.task = task;
		this.extra = extra;
	}

}
