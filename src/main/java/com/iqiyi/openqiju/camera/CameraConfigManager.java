/*
 * Chooses and applies a camera preview size. initFromCameraParameters must run first. It records
 * the screen size and picks the supported preview size nearest the screen, measured in landscape
 * terms. setDesiredCameraParameters then writes that size into each camera it is given and turns
 * the preview display by 90 degrees. Both sizes stay null until initialisation.
 */
package com.iqiyi.openqiju.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Reads the screen size and picks the camera preview size closest to it (portrait screen,
 * landscape sensor), then applies it to each newly opened camera.
 */
final class CameraConfigManager {

    private final Context context;
    private Point screenResolution;
    private Point cameraResolution;

    CameraConfigManager(Context context) {
        this.context = context;
    }

    void initFromCameraParameters(Camera camera) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenResolution = new Point(dm.widthPixels, dm.heightPixels);
        Camera.Parameters parameters = camera.getParameters();
        // The target is (long side, short side), because preview sizes are listed in landscape: a
        // 1080x1920 screen gives a target of 1920x1080.
        cameraResolution = findBestPreviewSize(parameters, new Point(Math.max(dm.widthPixels, dm.heightPixels),
                Math.min(dm.widthPixels, dm.heightPixels)));
    }

    void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // This is null when init has not run, and the camera then keeps its current preview size.
        if (cameraResolution != null) {
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    Point getScreenResolution() {
        return screenResolution;
    }

    private static Point findBestPreviewSize(Camera.Parameters parameters, Point target) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size current = parameters.getPreviewSize();
        if (sizes == null || sizes.isEmpty()) {
            // With no supported list, the current size is used if the camera reports one, else the
            // target itself.
            return current == null ? new Point(target.x, target.y) : new Point(current.width, current.height);
        }
        Camera.Size best = sizes.get(0);
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // The distance is the width gap plus the height gap. For a target of 1920x1080, the
            // size 1920x1080 scores 0 and 1280x720 scores 1000. The strict < below keeps the
            // earlier size on a tie.
            long diff = Math.abs(size.width - target.x) + (long) Math.abs(size.height - target.y);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return new Point(best.width, best.height);
    }
}
