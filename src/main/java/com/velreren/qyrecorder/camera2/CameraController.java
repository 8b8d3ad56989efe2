/*
 * Manages one process-wide legacy Camera through static state: opening and configuring it,
 * restarting the preview on a SurfaceTexture, switching between front and back, toggling the
 * torch, mirroring and face detection. openCamera builds a CameraSetting to apply size, focus and
 * format, then sets the display orientation from the sensor angle plus rotationOffset.
 * switchCamera flips cameraFacing, and reopenCamera tears the camera down and reopens it through
 * openCamera. The lock guards previewRunning and switchingCamera, which flash and mirror changes
 * consult before acting.
 */
package com.velreren.qyrecorder.camera2;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.velreren.qyrecorder.ConfigLoader;
import com.velreren.qyrecorder.face.DisplayUtil;
import com.velreren.qyrecorder.face.FaceDetector;
import com.velreren.qyrecorder.face.FocusAreas;
import com.velreren.qyrecorder.stats.RecorderConfig;
import com.velreren.qyrecorder.stats.Streamer;

import java.io.IOException;
import java.util.List;

public final class CameraController
{
    /**
     * Refreshed from the display category each time openCamera runs.
     */
    private static boolean debug = false;

    private static Camera camera = null;
    private static CameraSetting setting = null;
    private static volatile boolean frontMirror = false;
    /**
     * Passed straight to Camera.open and getCameraInfo as a camera id, so it must stay a valid id
     * as well as a facing value.
     */
    private static volatile int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Set only by updateSwitchTime; switchCamera refuses requests within 100 ms of it.
     */
    private static volatile long lastSwitchTime = 0;
    private static volatile boolean previewRunning  = false;
    private static volatile boolean reopening  = false;

    private static volatile int busyCount = 0;
    volatile static boolean flashOn  = false;
    private volatile static boolean switchingCamera  = false;
    /**
     * Degrees added to the sensor orientation when openCamera sets the display orientation.
     */
    volatile private static int rotationOffset = 90;
    static Object lock = new Object();

    public static FaceDetector faceDetector = new FaceDetector();
    private static FocusAreas helper = new FocusAreas();

    /**
     * Returns -1 for the front camera, when no camera is open, or after an exception; otherwise it
     * toggles flashOn and returns 1 if the flash is now on and 0 if it is off.
     */
    public static int toggleFlash(boolean on) {

        // only report the current state while switching or busy, or when no toggle is requested
        if( (isPreviewRunning() && switchingCamera) || (busyCount != 0) || !on ) {
            return (CameraController.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? -1 : (CameraController.flashOn) ? 1 : 0;
        }

        try {
            if (CameraController.camera != null ) {

                Camera.Parameters params = CameraController.camera.getParameters();

                List<String> supportedFlashModes = params.getSupportedFlashModes();
                if (supportedFlashModes == null) {
                    return (CameraController.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? -1 : (CameraController.flashOn) ? 1 : 0;
                }

                // flashOn flips even when torch mode is not in the supported list; the read-back
                // after setParameters only logs, and only in debug.
                if (!CameraController.flashOn) {
                    if (CameraSetting.supportsValue(supportedFlashModes, Camera.Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        CameraController.camera.setParameters(params);
                        if (params.getFlashMode().compareTo(Camera.Parameters.FLASH_MODE_TORCH) != 0) {
                            if (debug) {
                                Log.w("CameraEngine", "failed to SET camera: FLASH_MODE_TORCH");
                            }
                        }
                    }
                    CameraController.flashOn = true;
                } else {
                    if (CameraSetting.supportsValue(supportedFlashModes, Camera.Parameters.FLASH_MODE_OFF)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        CameraController.camera.setParameters(params);
                    }
                    CameraController.flashOn = false;
                }

                return (CameraController.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? -1 : (CameraController.flashOn) ? 1 : 0;
            }
        }
        catch (Exception e) {
            Log.e("CameraEngine", e.toString());
        }
        return -1;
    }

    public static Camera getCamera() {
       return CameraController.camera;
    }

    /**
     * Accepts only the front or back facing constants as ids and returns the current camera
     * unchanged for anything else. On success it configures the device through CameraSetting,
     * clears flashOn and wires up face detection or metering areas. Any exception is logged, and
     * the camera field, possibly null, is returned.
     */
    public static Camera openCamera(int cameraId) {
        if (cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT && cameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
            return camera;
        }

        try {
            ConfigLoader.getEngine();
            debug = RecorderConfig.isCategoryEnabled("display");

            CameraController.camera = Camera.open(cameraId);
            setting = null;
            setting = new CameraSetting(camera);
            setting.configure();
            CameraController.flashOn = false;

            // Metering areas are applied only when face detection isn't allowed for this facing;
            // otherwise the face listener is installed.
            final boolean faceDetectionAllowed = FaceDetector.isCameraAllowed(cameraFacing, false);
            if(!faceDetectionAllowed){
                helper.applyMeteringAreas(camera);
            }
            if(faceDetectionAllowed) {
                CameraController.camera.setFaceDetectionListener(faceDetector.faceListener);
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            // Orientation info is read for cameraFacing rather than cameraId, so callers keep the
            // two equal.
            android.hardware.Camera.getCameraInfo(cameraFacing, info);
            int orientation = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front sensors are compensated the other way from back ones: with offset 90, a
                // front sensor at 270 gives (270+90)%360 = 0, and a back sensor at 90 gives
                // (360-90+90)%360 = 0.
                orientation = ((info.orientation + rotationOffset) % 360 + 360) % 360;
            } else {
                orientation = (360 - info.orientation + rotationOffset) % 360;
            }
            camera.setDisplayOrientation(orientation);
            if (debug) {
                Log.d("CameraEngine", "camera:" + (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back") + " setDisplayOrientation:" + orientation);
            }

            int orientationFaceView = DisplayUtil.getCameraDisplayOrientation(DisplayUtil.displayRotation, cameraFacing);
            if(faceDetector.faceView != null){
                faceDetector.faceView.setDisplayInfo(orientationFaceView, cameraFacing);
            }
            if (debug) {
                Log.d("displayOrientation", "Util.mDisplayRotation:" + DisplayUtil.displayRotation + "; setDisplayOrientation:" + "Acamera:" + orientation + ",B" + "faceView:" + orientationFaceView);
            }


        } catch (Exception e) {
            Log.e("CameraEngine", "Camera is not available (in use or does not exist)");
        }

        return camera;
    }

    /**
     * Converts seconds to milliseconds; the size takes effect on the next CameraSetting.configure,
     * that is, the next openCamera.
     */
    public static void setRecordParams(int recordWidth, int recordHeight, int timeoutSecond)
    {
        CameraSetting.setPreviewSizeAndTimeout(recordWidth, recordHeight, timeoutSecond*1000);
    }

    /**
     * Does nothing until openCamera has produced both a camera and a setting; only IOException
     * from setPreviewTexture is caught here.
     */
    public static void startPreview(SurfaceTexture surfaceTexture) {

        try {
            if (setting != null && camera != null) {
                synchronized (lock) {
                    // Cleared during the restart so that isPreviewRunning reports false, which
                    // makes setFrontMirror ignore calls until the new preview is up.
                    previewRunning = false;
                }

                camera.stopPreview();
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();

                Camera.Size size = CameraController.getPreviewSize2();
                if (size != null) {
                    if (Streamer.isLoggingEnabled()) {
                        float asp = Streamer.setSmoothing(0.0f);
                        // The size is scaled by the factor setSmoothing returns and masked with
                        // 0xFF0, which rounds down to a multiple of 16 below 4096: at factor 0.75,
                        // a height of 720 becomes 540 and then 528.
                        Streamer.setResolution((int) (size.width * asp) & 0xFF0, (int) (size.height * asp) & 0xFF0);
                    }
                    else {
                        Streamer.setResolution(size.width, size.height);
                    }
                }
                synchronized (lock) {
                    previewRunning = true;
                }

            }

        } catch (IOException e) {
            Log.e("CameraEngine", e.toString());
        }
    }

    public static int getCameraFacing() {
        return cameraFacing;
    }

    /**
     * For a mirrored front camera, returns 1 at orientation 0 or 180 and 2 at 90 or 270; any other
     * orientation, an unmirrored front camera or the back camera gives 0.
     */
    public static int getMirrorMode(int orientation) {

        int mirror = 0;

        if(CameraController.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

            if(!frontMirror) {
                return 0;
            }

            if( CameraController.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontMirror ) {
                if(orientation == 0) {
                    mirror = 1;
                } else if(orientation == 180) {
                    mirror = 1;
                } else if(orientation == 90 || orientation == 270) {
                    mirror = 2;
                }
            }
        }
        return mirror;
    }

    public static void setFrontMirror(boolean frontMirror) {
        // Applied only while a preview runs with no switch in progress, or while busyCount is
        // nonzero; otherwise the call is dropped. The back camera always stores false.
        if( (isPreviewRunning() && !switchingCamera) || (busyCount != 0) ) {
            CameraController.frontMirror = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? frontMirror : false;
        }
    }

    public static void setRotationOffset(int rotationOffset) {
        CameraController.rotationOffset = rotationOffset;
    }

    /**
     * Returns false when a switch is already under way, within 100 ms of the last recorded switch
     * time, or with one camera or fewer, which also forces the back facing. Otherwise it reopens
     * the first camera of the opposite facing and returns true, even if no such camera was found.
     */
    public static boolean switchCamera() {
        synchronized (lock) {
            if (switchingCamera) {
                return false;
            }
            switchingCamera = true;
        }
        long currTime = SystemClock.elapsedRealtime();
        // For example, with lastSwitchTime 5000 and now 5050, 5100 > 5050, so the request is
        // refused; a lastSwitchTime of 0 means no switch has been recorded yet.
        if( lastSwitchTime != 0 && (lastSwitchTime+100) > currTime ) {
            synchronized (lock) {
                switchingCamera = false;
            }
            return false;
        }

        if (debug) {
            Log.d("CameraEngine", "Switching CameraID Start");
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int n= Camera.getNumberOfCameras();
        if (n <= 1) {
           cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            synchronized (lock) {
                switchingCamera = false;
            }
            return false;
        }

        for(int i = 0;i<n ;i++){
            Camera.getCameraInfo(i, info);
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // cameraFacing is set before reopenCamera because openCamera opens by
                    // cameraFacing, not by the index i.
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    reopenCamera(i);
                    break;
                }
            } else {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    reopenCamera(i);
                    break;
                }
            }
        }

        synchronized (lock) {
            switchingCamera = false;
        }

        if (debug) {
            Log.d("CameraEngine", "Switching CameraID End");
        }
        return true;
    }

    public static void updateSwitchTime() {
        lastSwitchTime = SystemClock.elapsedRealtime();
    }

    /**
     * Stops face detection, the preview and every callback, then releases the camera unless
     * cameraId is -1; in that case the open camera is kept and not reopened. A failed reopen is
     * reported through notifyError with codes 113 and 6, and reopening stays true for the whole
     * call.
     */
    private static void reopenCamera(int cameraId) {
        CameraController.reopening  = true;
        if (CameraController.camera != null) {
            synchronized (lock){
                previewRunning = false;
            }
            faceDetector.stopDetection(camera);
            camera.stopPreview();
            camera.setFaceDetectionListener(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.setPreviewCallback(null);
            if(cameraId != -1) {
                camera.release();
                camera = null;
            }

        }
        if (CameraController.camera == null) {
            CameraController.camera = openCamera(cameraFacing);
        }
        if (CameraController.camera == null) {
            ConfigLoader.getEngine().notifyError(113, 6, "open camera failed, need permission");
        }
        CameraController.reopening  = false;
    }

    public static void closeCamera()
    {
        // Clearing setting first makes startPreview a no-op until openCamera runs again.
        setting = null;
        if (camera != null) {
            synchronized (lock){
                previewRunning = false;
            }
            faceDetector.stopDetection(camera);
            camera.stopPreview();
            camera.setFaceDetectionListener(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.setPreviewCallback(null);

            camera.release();

            camera = null;
        }
    }

    public static Camera.Size getPreviewSize2() {
        Camera.Size size = null;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            size = parameters.getPreviewSize();
        }
        return size;
    }

    public static int getCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(CameraController.cameraFacing, info);
        return info.orientation;
    }

    public static boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(CameraController.cameraFacing, info);
        return  (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? true : false;
    }

    public static boolean isSwitchingCamera() {
        synchronized (lock) {
            return switchingCamera;
        }
    }

    public static boolean isPreviewRunning(){
        synchronized (lock){
            return previewRunning;
        }
    }

    public static int getBusyCount() {
        return busyCount;
    }

    public static boolean isReopening() {
        return reopening;
    }
    public static boolean startFaceDetection() {
        return faceDetector.startDetection(camera);
    }

    public static int getRotationOffset() {
        return rotationOffset;
    }
}
