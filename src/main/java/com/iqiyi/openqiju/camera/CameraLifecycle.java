package com.iqiyi.openqiju.camera;

import com.iqiyi.openqiju.utils.LogUtil;

/**
 * Records whether the shared camera is open; CallManager reports each open and release.
 */
final class CameraLifecycle {

    private static final String TAG = "CameraLifecycle";
    /**
     * True from an onCameraOpened call until the next onCameraReleased call.
     */
    private static boolean opened;

    private CameraLifecycle() {
    }

    static void onCameraOpened() {
        opened = true;
        LogUtil.logDebug(TAG, "camera opened");
    }

    static void onCameraReleased() {
        opened = false;
        LogUtil.logDebug(TAG, "camera released");
    }
}
