/*
 * Shows a photo on a matrix that pinch gestures scale and one-finger drags translate, under a
 * square frame centred in the view, with the areas above and below it shaded. The photo is first
 * fitted to cover the frame once both the bitmap and a non-zero view size exist. mFitted stops
 * that fit from being redone and undoing the user's zoom and pan. Cropping maps the frame back
 * through the inverse matrix into bitmap pixels.
 */
package com.iqiyi.openqiju.ui.widget.imagecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A photo the user zooms (pinch) and pans (drag) under a square frame in the middle of the view;
 * getCroppedBitmap returns what lies inside the frame.
 */
public class CropPhotoView extends ImageView {

    /**
     * Upper bound, in pixels, on either side of the decoded bitmap.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    private final Matrix mMatrix = new Matrix();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint();
    private final ScaleGestureDetector mScaleDetector;
    private Bitmap mBitmap;
    private float mLastX;
    private float mLastY;
    private boolean mFitted;

    public CropPhotoView(Context context) {
        this(context, null);
    }

    public CropPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mShadePaint.setColor(0x99000000);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the fingers' focal point, so the spot between them stays in place.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setPhotoUri(Uri uri) {
        String path = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the dimensions and allocates no pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample until both sides fit: 5000x3000 needs 4, which gives 1250x750.
        while (options.outWidth / sample > MAX_DECODE_SIZE || options.outHeight / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        mBitmap = BitmapFactory.decodeFile(path, options);
        // A new photo must be fitted again; if the view has no size yet, onSizeChanged does it
        // later.
        mFitted = false;
        setImageBitmap(mBitmap);
        fitToFrame();
    }

    /** The part of the photo inside the frame, at the photo's own resolution; null without a photo. */
    public Bitmap getCroppedBitmap() {
        if (mBitmap == null) {
            return null;
        }
        // Applies the initial fit if it has not happened yet; it does nothing once the photo is
        // fitted.
        fitToFrame();
        RectF frame = getFrame();
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        RectF src = new RectF(frame);
        // The frame in bitmap pixels: at scale 2, a 1000px frame covers 500 bitmap pixels.
        inverse.mapRect(src);
        // Clamped to the bitmap, so a frame partly off the photo after a drag or zoom-out still
        // crops the overlapping part; when nothing overlaps, the method returns null.
        int left = Math.max(0, (int) src.left);
        int top = Math.max(0, (int) src.top);
        int right = Math.min(mBitmap.getWidth(), (int) src.right);
        int bottom = Math.min(mBitmap.getHeight(), (int) src.bottom);
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize refits from scratch, dropping any zoom and pan.
        mFitted = false;
        fitToFrame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event so it can track pinches, and the method consumes every
        // event.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch running, so a pinch does not also drag
                // the photo.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                // Updated even when not panning, so the first drag after a pinch starts from the
                // current finger position instead of jumping.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF frame = getFrame();
        // Only the bands above and below are shaded; when the view is wider than tall, these bands
        // are empty and the sides stay unshaded.
        canvas.drawRect(0, 0, getWidth(), frame.top, mShadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(frame, mFramePaint);
    }

    private RectF getFrame() {
        // A square with the shorter side, centred in the view: 1080x1920 gives a 1080 square
        // starting at top 420.
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        return new RectF(left, top, left + side, top + side);
    }

    /** Once the view has a size, the photo first covers the frame and sits in its middle. */
    private void fitToFrame() {
        if (mFitted || mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF frame = getFrame();
        // The larger ratio makes the photo cover the frame with no gaps. A 1000px frame at left 0
        // and a 1250x750 photo give scale 4/3 and a 1667x1000 image, shifted to x = 500 - 833 =
        // -333 to centre it.
        float scale = Math.max(frame.width() / mBitmap.getWidth(), frame.height() / mBitmap.getHeight());
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(frame.centerX() - mBitmap.getWidth() * scale / 2f,
                frame.centerY() - mBitmap.getHeight() * scale / 2f);
        setImageMatrix(mMatrix);
        mFitted = true;
    }
}
