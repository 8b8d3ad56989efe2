/*
 * Owns a single camera and its preview state, created once by initialize and reached through
 * getInstance. openCamera picks the camera, attaches the preview surface and applies settings
 * through CameraConfigManager. startPreview must follow before requestPreviewFrame or
 * requestAutoFocus do anything, since both check previewing. Frames and focus results travel
 * through PreviewFrameHandler and AutoFocusHandler to the handler each request names, one message
 * per request, and stopPreview and releaseCamera detach those handlers and reset the state.
 */
package com.iqiyi.openqiju.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CallManager {

    static final int sdkInt;

    static {
        // Falls back to 10000 if reading the SDK level throws NumberFormatException, which makes
        // oneShotPreview true.
        int sdkIntVal = 10000;
        try {
            sdkIntVal = Build.VERSION.SDK_INT;
        } catch (NumberFormatException nfe) {
            // Just to be safe
        }
        sdkInt = sdkIntVal;
    }

    private static CallManager instance;

    private final CameraConfigManager configManager;
    private final PreviewFrameHandler previewCallback;
    private final AutoFocusHandler autoFocusCallback;

    private Camera camera;
    private boolean previewing;
    private boolean cameraConfigured;
    /**
     * True on SDK levels above 3, where setOneShotPreviewCallback is used; otherwise a repeating
     * callback is set and then removed after each frame.
     */
    private final boolean oneShotPreview;

    /**
     * Only the first call creates the instance and later contexts are ignored; getInstance returns
     * null until this runs.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new CallManager(context);
        }
    }

    public static CallManager getInstance() {
        return instance;
    }

    private CallManager(Context context) {
        this.configManager = new CameraConfigManager(context);

        oneShotPreview = sdkInt > 3;

        previewCallback = new PreviewFrameHandler(configManager, oneShotPreview);
        autoFocusCallback = new AutoFocusHandler();
    }

    /**
     * Opens the camera if it is not open yet and attaches the preview display.
     */
    public void openCamera(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open(findCameraId());
            if (camera == null) {
                throw new IOException();
            }

            camera.setPreviewDisplay(holder);

            // The camera's own parameters are read only once per CallManager, while the desired
            // parameters are applied on every open.
            if (!cameraConfigured) {
                cameraConfigured = true;
                configManager.initFromCameraParameters(camera);
            }
            configManager.setDesiredCameraParameters(camera);

            CameraLifecycle.onCameraOpened();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            CameraLifecycle.onCameraReleased();
            camera.release();
            camera = null;
            // Reset so that startPreview works again after the camera is reopened.
            previewing = false;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            // Only the repeating callback needs removing; the camera drops a one-shot callback
            // after one frame.
            if (!oneShotPreview) {
                camera.setPreviewCallback(null);
            }
            camera.stopPreview();
            // With both handlers detached, any callback that arrives after the stop logs instead
            // of posting a message.
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    public Point getCameraResolution() {
        return configManager.getCameraResolution();
    }

    /**
     * Asks for one preview frame: it arrives at the handler as message what, with the camera
     * resolution in arg1/arg2.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, what);
            if (oneShotPreview) {
                camera.setOneShotPreviewCallback(previewCallback);
            } else {
                camera.setPreviewCallback(previewCallback);
            }
        }
    }

    /**
     * Asks the camera to focus; the result arrives at the handler as message what.
     */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, what);
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * Returns the first front-facing camera id, or id 0 when only one camera exists whichever way
     * it faces; with back camera 0 and front camera 1 it returns 1. When nothing matches it
     * returns -1.
     */
    private int findCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int cid = 0; cid < numberOfCameras; cid++) {
            Camera.getCameraInfo(cid, cameraInfo);
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || numberOfCameras == 1 ) {
                return cid;
            }
        }
        return -1;
    }
}
