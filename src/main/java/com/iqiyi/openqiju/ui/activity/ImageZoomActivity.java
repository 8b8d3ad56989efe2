/*
 * Loads the image named by the "imagePath" extra through ImageLoader and shows it. It then
 * animates the view up to a scale set by the screen width relative to 180dp. Meanwhile a
 * background thread runs ZoomFilter.zoomBitmap on the loaded bitmap and, back on the UI thread,
 * swaps the view to the filtered result. Tapping the image finishes the activity, and onDestroy
 * clears the view before passing the filtered bitmap to recyleBitmap.
 */
package com.iqiyi.openqiju.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.utils.ImageLoader;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.telvelia.api.ZoomFilter;

public class ImageZoomActivity extends BaseActivity implements View.OnClickListener {

    private static final String SUB_TAG = "ImageZoomActivity";

    private ImageView mZoomView;

    /**
     * Filtered output: written on the worker thread, then read on the UI thread, and null until
     * the filter finishes.
     */
    private Bitmap mZoomBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_zoom);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The view is cleared first so that it no longer refers to the bitmap being released.
        mZoomView.setImageBitmap(null);
        recyleBitmap(mZoomBitmap);

        super.onDestroy();
    }

    private void initViews() {
        mZoomView = findViewById(R.id.zoom_drawee_view);

        String path = getIntent().getStringExtra("imagePath");
        LogUtil.logDebug(SUB_TAG, "Image Path to crop : mPath = " + path);

        ImageLoader.getInstance().loadBitmap(path, new ImageLoader.ImageLoadCallback<Bitmap>() {

            @Override
            public void onSuccess(Uri uri, Bitmap bitmap) {
                // A null or recycled bitmap is ignored, so the view stays empty and neither the
                // scale animation nor the filter runs.
                if (bitmap == null || bitmap.isRecycled()) {
                    LogUtil.logDebug(SUB_TAG, "loadImageBitmap err : bitmap abnormal");
                    return;
                }

                mZoomView.setImageBitmap(bitmap);

                final DisplayMetrics dm = getResources().getDisplayMetrics();
                // The scale is the screen width in pixels divided by 180dp in pixels. For example,
                // a 1080 px wide screen at density 3 gives 1080 / 540 = 2.0.
                final float scaleX = dm.widthPixels / (180 * dm.density);
                bitmap.getHeight();
                mZoomView.getHeight();
                scale(mZoomView, scaleX, scaleX);

                LogUtil.logDebug(SUB_TAG, "Before TelveLia, scaleX = " + scaleX);

                (new Thread(() -> {
                    // The filter runs off the UI thread, and only the view swap is posted back
                    // with runOnUiThread.
                    mZoomBitmap = ZoomFilter.zoomBitmap(bitmap);
                    runOnUiThread(() -> {
                        mZoomView.setImageBitmap(null);
                        recyleBitmap(bitmap);
                        mZoomView.setImageBitmap(mZoomBitmap);
                        LogUtil.logDebug(SUB_TAG, "After TelveLia");
                    });
                })).start();
            }

            @Override
            public void onFailure(Uri uri, Throwable throwable) {
                LogUtil.logDebug(SUB_TAG, "loadImageBitmap onFailure");
                // On failure the same scale animation still runs, on a view with no image set.
                final DisplayMetrics dm = getResources().getDisplayMetrics();
                final float scaleX = dm.widthPixels / (180 * dm.density);
                scale(mZoomView, scaleX, scaleX);
            }

            @Override
            public void onCancel(Uri uri) {
                LogUtil.logDebug(SUB_TAG, "loadImageBitmap onCancel");
            }
        });
        mZoomView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.zoom_drawee_view) {
            finish();
        }
    }

    /**
     * Animates scaleX and scaleY together from 1 to the given values over 500 ms, easing out with
     * a decelerate interpolator.
     */
    private void scale(View view, float scaleX, float scaleY) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", 1f, scaleX);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", 1f, scaleY);
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.play(animatorX).with(animatorY);
        animatorSet.start();
    }

    private void recyleBitmap(Bitmap bitmap) {
        if (null == bitmap) return;
        bitmap.isRecycled();
    }
}
