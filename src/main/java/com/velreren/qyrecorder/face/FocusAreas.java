/*
 * Sets centred metering areas on a Camera API camera, using two areas or one depending on what the
 * device supports. Each area is a square around (0,0) in the camera's -1000..1000 space.
 */
package com.velreren.qyrecorder.face;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FocusAreas {

    /**
     * Keeps a coordinate inside -1000..1000; only ratios above 5 make a square big enough to be
     * cut.
     */
    private static int clamp(int x) {
        if (x > 1000) {
            return 1000;
        }
        if (x < -1000) {
            return -1000;
        }
        return x;
    }

    private static Rect createFocusRect(float ratio) {
        // The side is 400 times ratio, truncated: 1.5 gives 600 and Rect(-300,-300,300,300), 2.1
        // gives 840, and 1.9 gives 760.
        int focusRectSize = Float.valueOf(400 * ratio).intValue();
        int centerX = 0;
        int centerY = 0;
        return new Rect(
                clamp(centerX - focusRectSize / 2),
                clamp(centerY - focusRectSize / 2),
                clamp(centerX - focusRectSize / 2 + focusRectSize),
                clamp(centerY - focusRectSize / 2 + focusRectSize));
    }

    public static boolean applyMeteringAreas(Camera camera) {
        final Camera.Parameters params = camera.getParameters();

        final List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
        // Two nested squares, each with weight 400, when more than one area is supported;
        // otherwise a single mid-sized square with weight 800.
        if (params.getMaxNumMeteringAreas() > 1) {
            Rect rect1 = createFocusRect(1.5f);
            final Camera.Area area1 = new Camera.Area(rect1, 400);
            meteringAreas.add(area1);

            Rect rect2 = createFocusRect(2.1f);
            final Camera.Area area2 = new Camera.Area(rect2, 400);
            meteringAreas.add(area2);
        } else if (params.getMaxNumMeteringAreas() == 1) {
            Rect rect1 = createFocusRect(1.9f);
            final Camera.Area area1 = new Camera.Area(rect1, 800);
            meteringAreas.add(area1);
        }
        try {
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(meteringAreas);
            }
            // Parameters are written back even when no metering area is supported. Any failure is
            // logged and returns false.
            camera.setParameters(params);
            return true;
        } catch (Exception e) {
            Log.e("CameraFocusArea", "Focus problem1 " + e.toString());
        }
        return false;
    }

}
