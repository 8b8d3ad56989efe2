/*
 * Passes a single camera preview frame to the Handler set by CallManager.requestPreviewFrame and
 * packs the configured camera resolution into the message.
 */
package com.iqiyi.openqiju.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.iqiyi.openqiju.utils.LogUtil;

final class PreviewFrameHandler implements Camera.PreviewCallback {

    private static final String TAG = "e";

    private final CameraConfigManager configManager;
    private final boolean oneShot;
    private Handler handler;
    private int messageId;

    PreviewFrameHandler(CameraConfigManager configManager, boolean oneShot) {
        this.configManager = configManager;
        this.oneShot = oneShot;
    }

    void setHandler(Handler handler, int messageId) {
        this.handler = handler;
        this.messageId = messageId;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = configManager.getCameraResolution();
        // In repeating mode the callback unregisters itself on the first frame, so both modes
        // deliver one frame per request.
        if (!oneShot) {
            camera.setPreviewCallback(null);
        }
        if (handler != null) {
            // arg1 is the resolution width (x), arg2 the height (y) and obj the raw frame bytes; a
            // 1280x720 preview gives arg1 1280 and arg2 720.
            Message message = handler.obtainMessage(messageId, cameraResolution.x, cameraResolution.y, data);
            message.sendToTarget();
            // Cleared so that each setHandler call receives at most one frame.
            handler = null;
        } else {
            LogUtil.logInfo(TAG, "Got preview callback, but no handler for it");
        }
    }
}
