/*
 * Static helpers that work out rotation angles for the camera preview and overlays and build the
 * matrix that maps camera face coordinates to view pixels. Both angle methods also cache their
 * last result in the public static fields.
 */
package com.velreren.qyrecorder.face;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public final class DisplayUtil {

    public static int displayRotation = 0;
    /* 显示与Camera旋转角度矫正 */
    public static int previewRotation = 0;

    /**
     * @brief CameraAPI人脸检测及人脸框区域矫正初始化
     *
     * @param matrix 待设置的矩阵
     * @param mirror 翻转方式（>0水平翻转，2时同时垂直翻转）
     * @param displayOrientation  屏幕方向
     * @param width  宽度
     * @param height 高度
     */
    public static void prepareMatrix(Matrix matrix, int mirror, int displayOrientation, int width, int height) {
        // Flip first, then rotate, then scale and translate. Camera space spans -1000..1000 on
        // each axis, so dividing by 2000 and shifting by half the size puts (-1000,-1000) at
        // (0,0); for width 1080, -1000*0.54+540 = 0.
        matrix.setScale(mirror > 0 ? -1 : 1, mirror == 2 ? -1 : 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(width / 2000f, height / 2000f);
        matrix.postTranslate(width / 2f, height / 2f);
    }

    /**
     * @return 人脸检测及渲染区域显示矫正
     */
    public static int getCameraDisplayOrientation(int degrees, int cameraId) {
        int result = 0;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera example: sensor orientation 270 and degrees 90 give (270+90)%360 =
                // 0, then (360-0)%360 = 0.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                // Back camera example: orientation 90 and degrees 0 give (90-0+360)%360 = 90;
                // adding 360 keeps the result non-negative.
                result = (info.orientation - degrees + 360) % 360;
            }
        } catch (Exception ex) {
            // On failure, result stays 0, and 0 is still cached in previewRotation and returned.
            Log.e("Util", ex.toString());
        }
        previewRotation = result;
        return result;
    }

    /**
     * @return 编码器旋转角度初始化显示角度
     */
    public static int getDisplayRotation(Context activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return displayRotation = 0;
            case Surface.ROTATION_90:
                return displayRotation = 90;
            case Surface.ROTATION_180:
                return displayRotation = 180;
            case Surface.ROTATION_270:
                return displayRotation = 270;
        }
        // An unexpected rotation value returns 0 and leaves displayRotation unchanged.
        return 0;
    }

}
