/*
 * Decides whether a web runtime update is needed and, if so, starts it through
 * FalconChipmunkBridge, reporting start, progress, success, error or no-update to a
 * FalconCheckListener. The update is skipped when the installed WebView package's version begins
 * with a number of at least 69, or when RuntimeManager reports a current runtime. The decision is
 * made in a finally block, so it runs even when these checks throw.
 */
package com.iqiyi.openqiju.manager;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.iqiyi.falcon.chipmunk_bridge.FalconChipmunkBridge;
import com.iqiyi.falcon.utils.RuntimeManager;
import com.iqiyi.openqiju.listener.FalconCheckListener;
import com.iqiyi.openqiju.utils.LogUtil;

public class PluginUpdateManager {

    public static void checkAndUpdate(Application context, final FalconCheckListener listener) {

        // Starts true, so an exception before a check clears it leads to an update. Examples are a
        // missing WebView package or a version name shorter than four characters.
        boolean needUpdate = true;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo("com.google.android.webview", PackageManager.GET_META_DATA);
            String version = info.versionName;
            LogUtil.logDebug("FalconManager", "checkAndUpdateFalcon, current version " + version.substring(0, 4));
            // The first four characters are parsed as a float. For example, version name 69.0.3497
            // gives 69.0, which is at least 69 and skips the update; 68.0.x gives 68.0 and keeps
            // it.
            if (Float.parseFloat(version.substring(0, 4)) >= 69) {
                needUpdate = false;
            }
            PackageInfo PackageInfo2 = RuntimeManager.getInstanceFromApp(context).getCurrentRuntime();
            if(PackageInfo2 != null){
                LogUtil.logDebug("FalconManager", "checkAndUpdateFalcon, falcon packageInfo " + PackageInfo2);
                needUpdate = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(needUpdate){

                LogUtil.logDebug("FalconManager", "Falcon update start");
                if (listener != null) {
                    listener.onUpdateStart();
                }

                FalconChipmunkBridge.Delegate delegate = new FalconChipmunkBridge.Delegate() {
                    @Override
                    public void onUpdateProgress(float progress) {
                        LogUtil.logDebug("FalconManager", "Falcon update progress: " + progress);
                        if (listener != null) {
                            listener.onUpdateProgress(progress);
                        }
                    }

                    @Override
                    public void onUpdateError(int error) {
                        // Error code 0 is treated as success and reported as onUpdateSuccess; any
                        // other code goes to onUpdateError.
                        if (error != 0) {
                            LogUtil.logWarn("FalconManager", "Falcon update error: " + error);
                            if (listener != null) {
                                listener.onUpdateError(error);
                            }
                        } else {
                            LogUtil.logDebug("FalconManager", "Falcon update success");
                            if (listener != null) {
                                listener.onUpdateSuccess();
                            }
                        }
                    }
                };

                FalconChipmunkBridge.start(context, 69, 80, delegate);

            }else {
                LogUtil.logDebug("FalconManager", "Falcon no update");

                if (listener != null) {
                    listener.onNoUpdate();
                }
            }
        }


    }
}
