/*
 * Draws corner brackets around detected faces over the camera preview. FaceDetector drives it
 * through updateState() and setFaces(), which move faceState through hidden and starting states
 * before the view becomes visible. onDraw() then maps each face rectangle from camera space to
 * view pixels with DisplayUtil.prepareMatrix, using a flip chosen from the mirror setting and
 * CameraController. Drawing happens only while faceState holds a positive face count.
 */
package com.velreren.qyrecorder.face;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;

import com.velreren.qyrecorder.camera2.CameraController;

/**
 * |FaceOverlayView| is responsible for drawing face detection result on top
 * of camera preview.
 */
public final class FaceOverlayView extends View {
    private int displayOrientation;
    private int rotation;
    private int mirrored;
    private Camera.Face[] faces;
    private Path path = new Path();

    /**
     * -4 is initial, -3 stopped, -2 detection starting and -1 ready to show; a value >= 0 is the
     * face count from the last setFaces().
     */
    private volatile int faceState = -4;  // <0未探测到人脸 >=0探测到人脸
    private Paint paint;
    private Paint textPaint;

    public FaceOverlayView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(20);
        textPaint.setColor(Color.GREEN);
        textPaint.setStyle(Paint.Style.FILL);
    }

    public final void updateState(int value) {
        // Stop request: sets -3, hides the view and drops the faces. A second stop while already
        // at -3 returns early with no repaint.
        if (value < -1) {
            if (faceState == -3) {
                return; //仅执行一次
            } else {
                faceState = -3; //停止显示人脸
            }
            this.setVisibility(GONE);
            faces = new Camera.Face[0];
        } else if (value == -1) {
            if (faceState >= 0) {
                return;
            } else {
                faceState = -2; //开启人脸检测
            }
            this.setVisibility(GONE); //开启探测, 隐藏画面避免抖动
        } else if (value >= 0) {
            // Result notice: a negative state becomes -1, so the next setFaces() shows the view.
            // It returns without a repaint because setFaces() follows. Trace: -3, updateState(-1)
            // gives -2, updateState(0) gives -1, setFaces(f, 2) makes the view visible with state
            // 2.
            if (faceState < 0) {
                faceState = -1;  //已开启人脸检测
            }
            return;

        }
        this.postInvalidate();
    }

    /**
     * @param orientation 屏幕方向
     */
    public final void setDisplayInfo(int orientation, int isMirror) {
        try {
            this.displayOrientation = orientation;
            // Any value other than 1 counts as not mirrored.
            this.mirrored = isMirror == 1 ? 1 : 0;
            this.invalidate();
        } catch (Exception ex) {
            Log.e("FaceDetectView", ex.toString());
        }
    }

    /**
     * @param faces 脸部信息
     */
    public final void setFaces(Camera.Face[] faces, int faceCount) {
        //刚开启人脸探测
        if (this.faceState == -1 && faceCount >= 0) {
            this.setVisibility(VISIBLE); //恢复显示(如果已经开启了人脸检测，进行显示）
        }
        // States -2 and -3 are kept, so results arriving during start or after stop do not
        // override them. From -1 or higher, the state becomes faceCount.
        this.faceState = faceState < -1 ? faceState : faceCount;  //更新检测人脸个数等内部处理状态
        this.faces = faces;
        this.invalidate();  //触发onDraw调用
    }

    /**
     * @brief 设置显示的旋转角度
     *
     * @param rotation 方向
     */
    public final void setDeviceRotation(int rotation) {
        this.rotation = rotation;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected final void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            canvas.drawColor(Color.TRANSPARENT);

            // faceState > 0 means at least one face scored 45 or more in FaceDetector, so a count
            // of zero draws nothing.
            if (faces != null && faces.length > 0 && faceState > 0) {
                Matrix matrix = new Matrix();
                // 由镜像状态得出矩阵翻转方式
                int flag = 0;
                // Flip choice: mirror mode 0 gives a horizontal flip (1). Mode 2 gives both flips
                // (2), or none when there is a rotation offset. Mode 1 gives both flips only with
                // an offset; every other case gives none.
                if (mirrored == 1) {
                    int mirrorStatus = CameraController.getMirrorMode(rotation);
                    if (mirrorStatus == 0) {
                        flag = 1;
                    } else if (mirrorStatus == 2) {
                        flag = CameraController.getRotationOffset() != 0 ? 0 : 2;
                    } else if (mirrorStatus == 1 && CameraController.getRotationOffset() != 0) {
                        flag = 2;
                    }
                }
                DisplayUtil.prepareMatrix(matrix, flag, displayOrientation, getWidth(), getHeight());

                canvas.save();
                // Mapped points are rotated by the device rotation while the canvas turns back by
                // the same angle. save() and restore() keep the canvas rotation from affecting
                // later drawing.
                matrix.postRotate(rotation);
                canvas.rotate(-rotation);
                RectF rectF = new RectF();
                for (Camera.Face face : faces) {
                    // A box needs score 50, stricter than the 45 used for the count, so a visible
                    // view can still draw no box.
                    if (face.score >= 50) {
                        rectF.set(face.rect);
                        matrix.mapRect(rectF);
                        float faceWidth = rectF.right - rectF.left;
                        float faceHeight = rectF.bottom - rectF.top;
                        // rewind() clears the shared path for each face while keeping its storage,
                        // so only this face's corners are stroked.
                        path.rewind();
                        // Each corner is two strokes, each one eighth of the box side; for
                        // example, a 160-pixel-wide box gets 20-pixel horizontal arms.
                        path.moveTo(rectF.left, rectF.top + faceHeight / 8); //左上
                        path.lineTo(rectF.left, rectF.top);
                        path.lineTo(rectF.left + faceWidth / 8, rectF.top);

                        path.moveTo(rectF.right - faceWidth / 8, rectF.top); //右上
                        path.lineTo(rectF.right, rectF.top);
                        path.lineTo(rectF.right, rectF.top + faceHeight / 8);

                        path.moveTo(rectF.right, rectF.bottom - faceHeight / 8);//右下
                        path.lineTo(rectF.right, rectF.bottom);
                        path.lineTo(rectF.right - faceWidth / 8, rectF.bottom);

                        path.moveTo(rectF.left + faceWidth / 8, rectF.bottom);//左下
                        path.lineTo(rectF.left, rectF.bottom);
                        path.lineTo(rectF.left, rectF.bottom - faceHeight / 8);

                        canvas.drawPath(path, paint);
                    }
                }
                canvas.restore();
            }
        } catch (Exception ex) {
            Log.e("FaceDetectView", ex.toString());
        }

    }
}
