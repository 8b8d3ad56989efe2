package com.iqiyi.falcon.chipmunk_bridge;

import android.util.Log;

import com.iqiyi.falcon.utils.RuntimeManager;
import com.iqiyi.falcon.utils.StatUpload;
import com.iqiyi.update.UpdateTask;

import java.util.ArrayList;

/**
 * Handles the result of a diff install; a failed diff falls back to a full download instead of
 * retrying later.
 */
class FalconChipmunkBridge$3$1$2 implements RuntimeManager.OnInstallStatusListener {

	final FalconChipmunkBridge$3$1 outer;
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
			// Clearing diff info makes the next onComplete take the full-install branch and set
			// installState to 2.
			task.getUpdateInfo().removePatch();
			outer.checker.downloadUpdate(task);
		} else {
			ArrayList<FalconChipmunkBridge.Delegate> callbacks = new ArrayList<>();
			synchronized (FalconChipmunkBridge.class) {
				callbacks.addAll(FalconChipmunkBridge.sCallbacks);
			}
			for (FalconChipmunkBridge.Delegate callback : callbacks) {
				if (callback == null) continue;;
				try {
					callback.onUpdateError(errCode);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		// Runs before the fallback download completes, so it must only touch finished falcon_
		// files.
		FalconChipmunkBridge.cleanDownloadCacheFiles();
	}

	@Override
	public void onProgressUpdate(int progress) {
		//no-op
	}

	 FalconChipmunkBridge$3$1$2(FalconChipmunkBridge$3$1 outer, UpdateTask task, String extra) {
		this.outer = outer;
		this.task = task;
		this.extra = extra;
	}

}
