/*
 * Runs Camera API face detection and turns each result into overlay state and a hold counter.
 * Static per-camera flags decide whether a camera is enabled, mirrored and allowed to show faces.
 * The front flags apply to camera id 1, or whenever only one camera exists. startDetection()
 * resets the counter and starts detection; faceListener then updates faceView and raises or lowers
 * holdCount on each callback; stopDetection() hides the view and resets the counter. holdCount is
 * static and shared with decayHoldCount(), so every instance reads and changes the same value.
 */
package com.velreren.qyrecorder.face;

import android.hardware.Camera;
import android.util.Log;

import com.velreren.qyrecorder.camera2.CameraController;

/**
 * |FaceDetector| detects faces of cameras and forwards them to the overlay views.
 */
public final class FaceDetector {
    public FaceOverlayView faceView;
    public RectOverlayView rectView;
    volatile boolean detecting = false;
    /**
     * Stays within 0..300. Face scores raise it, capped at 300; it drops by one per step while no
     * face counts; start and stop reset it to 300.
     */
    private static volatile int holdCount = 300;  //人脸检测有效持续时间拟定
    /* 设备最多支持检测的人脸个数 */
    private static int maxFaces = 0;

    /* 摄像头个数 */
    private static int cameraCount = 2;
    /* 摄像头配置（背面摄像头比特位从低到高表示是否启用、是否镜像、是否人脸检测） */
    private static int backFlags = 0x3;
    /* 摄像头配置（前置摄像头比特位从低到高表示是否启用、是否镜像、是否人脸检测） */
    private static int frontFlags = 0x1;

    /**
     * 检查是否开启了镜像
     */
    public static boolean isMirrored(int cameraId) {
        // Mask 0x3 needs both the enable bit and the mirror bit. With the defaults, back (0x3)
        // gives true and front (0x1) gives false.
        return (cameraId == 1 || cameraCount == 1) ? (frontFlags & 0x3) == 0x3 : (backFlags & 0x3) == 0x3;
    }

    /**
     * 检查是否物理人脸检测
     */
    public static boolean isFaceAllowed(int cameraId) {
        // Mask 0x5 needs the enable bit and the face bit, so with the default flags neither camera
        // shows faces.
        return (cameraId == 1 || cameraCount == 1) ? (FaceDetector.frontFlags & 0x5) == 0x5 : (backFlags & 0x5) == 0x5;
    }

    /**
     * 检查是否物理启用摄像头（cached为false时先重新获取摄像头个数）
     */
    public static boolean isCameraAllowed(int cameraId, boolean cached) {
        if (cached) {
            return (cameraId == 1 || cameraCount == 1) ? (FaceDetector.frontFlags > 0) : (backFlags > 0);
        } else {
            // Refreshing the count matters because a device with one camera is always looked up
            // through the front flags.
            cameraCount = Camera.getNumberOfCameras();
            return (cameraId == 1 || cameraCount == 1) ? FaceDetector.frontFlags > 0 : (backFlags > 0);
        }
    }


    /**
     * 摄像头配置（比特位从低到高表示是否启用、是否镜像、是否人脸检测）
     */
    public static void setCameraFlags(int rear, int front) {
        cameraCount = Camera.getNumberOfCameras();

        // A negative argument leaves that camera's flags unchanged; other values are masked to the
        // low three bits.
        if (rear >= 0) {
            backFlags = rear & 0x07;
        }
        if (front >= 0) {
            FaceDetector.frontFlags = 7 & front;
        }
    }

    /**
     * @return 返回hold状态次数
     */
    static public int decayHoldCount() {
        int cameraId = CameraController.getCameraFacing();
        // Counts down only when the current camera is enabled and mirrored, hold time remains, and
        // startDetection() found face support.
        if (FaceDetector.isCameraAllowed(cameraId, true) && isMirrored(cameraId) && holdCount > 0 && maxFaces > 0) {
            return --holdCount;
        }
        return holdCount;
    }

    // Create listener for face detection event.
    public Camera.FaceDetectionListener faceListener = new Camera.FaceDetectionListener() {
        @Override public final void onFaceDetection(final Camera.Face[] faces, Camera camera) {
            try {
                int cameraId = CameraController.getCameraFacing();
                // While detection is off, or the camera is switching, busy or reopening, results
                // are dropped and the overlay is hidden through updateState(-1).
                if (camera == null || CameraController.isSwitchingCamera() || CameraController.getBusyCount() != 0
                    || CameraController.isReopening() || !detecting || !isCameraAllowed(cameraId, true)) {
                    if (isFaceAllowed(cameraId)) {
                        faceView.updateState(-1);
                    }
                    return;
                }
                // 开启镜像时过滤低分人脸（前置10分，后置40分）
                int leastScore = 0;
                if (FaceDetector.isMirrored(cameraId)) {
                    leastScore = (cameraId == 1) ? 10 : 40;
                }

                int maxScore = 0;
                int detectCount = 0;
                for (Camera.Face face : faces) {
                    // maxScore is a sum of qualifying scores, not a maximum. Example: a mirrored
                    // back camera has leastScore 40, so scores 30 and 60 give maxScore 60 and
                    // detectCount 1, since only 60 reaches 45.
                    if (face.score > leastScore) {
                        maxScore += face.score;
                    }
                    if (face.score >= 45) {
                        detectCount++;
                    }
                }
                if (FaceDetector.isFaceAllowed(cameraId)) {
                    faceView.updateState(0); //初始化状态
                    faceView.setFaces(faces, detectCount);
                } else {
                    faceView.updateState(-2);
                }

                if (maxScore > 0) {
                    // With holdCount 280 and maxScore 60, the sum 340 exceeds 300, so the counter
                    // is set to 300.
                    holdCount = holdCount + maxScore <= 300 ? holdCount + maxScore : 300;
                } else if (holdCount > 0 && FaceDetector.isMirrored(cameraId)) {
                    --holdCount;
                }
            } catch (Exception ex) {
                Log.e("FaceDetect", ex.toString());
            }
        }
    };

    /**
     * @return 返回人脸检测开始是否成功
     */
    public final boolean startDetection(Camera camera) {
        try {
            int cameraId = CameraController.getCameraFacing();
            Camera.Parameters params = camera.getParameters();
            maxFaces = params.getMaxNumDetectedFaces();
            // Reset before the support checks, so even a failed start refills the counter.
            holdCount = 300;
            // Passes only when the device supports at least one face and detection is not already
            // running. Any exception, including one from getParameters, is logged and returns
            // false.
            if (params.getMaxNumDetectedFaces() > 0 && !detecting && camera != null
                && FaceDetector.isCameraAllowed(cameraId, true)) {
                detecting = true;
                if (FaceDetector.isFaceAllowed(cameraId)) {
                    faceView.updateState(-1); //开始一次探测减少抖动
                }
                camera.startFaceDetection();
                return true;
            } else {
                return false;  //不支持人脸检测
            }
        } catch (Exception ex) {
            Log.e("FaceDetect", ex.toString());
            return false;
        }
    }

    /**
     * @brief 人脸检测结束
     */
    public final void stopDetection(Camera camera) {
        try {
            if (detecting && camera != null) {
                faceView.updateState(-2);//重设状态
                detecting = false;
                camera.stopFaceDetection();
                // The reset happens only if detection was running and a camera was passed.
                holdCount = 300; //重设hold时间
            }
        } catch (Exception ex) {
            Log.e("FaceDetect", ex.toString());
        }
    }

    public final void onOrientationChanged(int orientation) {
        faceView.setDeviceRotation(orientation);
        rectView.setOrientation(orientation);
    }
}
