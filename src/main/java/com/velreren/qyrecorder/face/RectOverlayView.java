/*
 * Draws a red outline for each rectangle in rects on top of the preview, using the same
 * camera-to-view mapping and flip rules as FaceOverlayView. Drawing happens only while enabled is
 * true; setOrientation() supplies the rotation applied in onDraw().
 */
package com.velreren.qyrecorder.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.velreren.qyrecorder.camera2.CameraController;

/**
 * Display the detected rectangles on top of preview
 */
public final class RectOverlayView extends View {
    private int displayOrientation;
    private int orientation;
    private int mirror;
    /**
     * Package-visible, like rects, so code in the same package can set what to draw and switch
     * drawing on.
     */
    boolean enabled = false;  //是否绘制
    Paint paint;
    /**
     * Read only when enabled is true, so it must be non-null by then; a null array throws, and the
     * exception is caught and logged.
     */
    Rect[] rects;

    public RectOverlayView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        try {
            if (enabled) {
                Matrix matrix = new Matrix();
                int flag = 0;
                int mirrorStatus = 0;
                // Same flip choice as FaceOverlayView: mode 0 flips horizontally, mode 2 flips
                // both ways unless there is a rotation offset, and mode 1 flips both ways only
                // with an offset.
                if (mirror == 1) {
                    mirrorStatus = CameraController.getMirrorMode(orientation);
                    if (mirrorStatus == 0) {
                        flag = 1;
                    } else if (mirrorStatus == 2) {
                        flag = CameraController.getRotationOffset() != 0 ? 0 : 2;
                    } else if (mirrorStatus == 1 && CameraController.getRotationOffset() != 0) {
                        flag = 2;
                    }
                }
                DisplayUtil.prepareMatrix(matrix, flag, displayOrientation, getWidth(), getHeight());

                Log.d("displayOrientation", "1prepareMatrix(flag:" + flag + ",mDisplayOrientation:" + displayOrientation
                      + ",w:" + getWidth() + ",h:" + getHeight() + "),mOrientation:" + orientation + ",mirrorStatus:"
                      + mirrorStatus);
                canvas.save();
                // The matrix is rotated by orientation and the canvas by the opposite angle, as in
                // FaceOverlayView; restore() undoes the canvas rotation afterwards.
                matrix.postRotate(orientation);
                canvas.rotate(-orientation);
                RectF rectF = new RectF();
                for (Rect rect : rects) {
                    rectF.set(rect);
                    // Each rect is read as camera coordinates in -1000..1000 and mapped to view
                    // pixels before drawing.
                    matrix.mapRect(rectF);
                    canvas.drawRect(rectF, paint);
                }
                canvas.restore();
            }
            canvas.drawColor(Color.TRANSPARENT);
        } catch (Exception ex) {
            Log.e("rectViewDraw", ex.toString());
        }
    }
}
