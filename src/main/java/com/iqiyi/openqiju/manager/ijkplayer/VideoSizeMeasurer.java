package com.iqiyi.openqiju.manager.ijkplayer;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 视频 view 的尺寸测量工具类
 */
public final class VideoSizeMeasurer {

    private WeakReference<View> viewRef;

    private int videoWidth;
    private int videoHeight;
    private int sarNum; // SAR: Sample Aspect Ratio
    private int sarDen;
    private int rotation;
    private int aspectMode = 0; // aspect fit parent

    private int measuredWidth;
    private int measuredHeight;

    public VideoSizeMeasurer(View view) {
        viewRef = new WeakReference<>(view);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * The SAR is ignored unless both parts are positive; zero or negative parts leave the ratio
     * unscaled.
     */
    public void setSampleAspectRatio(int num, int den) {
        this.sarNum = num;
        this.sarDen = den;
    }

    /**
     * Only 90 and 270 swap width and height; any other value is treated as unrotated.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Computes the view size from the current video size, SAR, rotation and aspect mode and stores
     * it for getMeasuredWidth/getMeasuredHeight. Pass it the specs the parent gave to onMeasure.
     */
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        int w, h;

        // In case of being rotated vertically.
        // We need to swap width and height.
        if (rotation == 90 || rotation == 270) {
            // For 90 or 270 the specs are swapped so the unrotated video is fitted into the
            // rotated box; the result is then in video orientation, not screen orientation.
            w = heightMeasureSpec;
            h = widthMeasureSpec;
        } else {
            w = widthMeasureSpec;
            h = heightMeasureSpec;
        }

        // Taken from the untouched specs before w and h are reused as sizes; used only while the
        // video size is unknown.
        int defaultWidth = View.getDefaultSize(videoWidth, w);
        int defaultHeight = View.getDefaultSize(videoHeight, h);

        // Mode 3 (match parent) keeps the measure specs as they are
        if (aspectMode != 3) {
            // Without a positive video width and height no ratio can be formed, so the default
            // sizes below are used.
            if (videoWidth > 0 && videoHeight > 0) {
                int widthSpecMode = View.MeasureSpec.getMode(w);
                int widthSpecSize = View.MeasureSpec.getSize(w);
                int heightSpecMode = View.MeasureSpec.getMode(h);
                int heightSpecSize = View.MeasureSpec.getSize(h);
                w = widthSpecSize;
                h = heightSpecSize;

                // Only this AT_MOST/AT_MOST branch honours SAR and modes 1, 2, 4 and 5; the
                // branches below keep the raw video ratio.
                if (widthSpecMode == View.MeasureSpec.AT_MOST && heightSpecMode == View.MeasureSpec.AT_MOST) {
                    float specAspectRatio = (float) widthSpecSize / (float) heightSpecSize;
                    float tempAspectRatio;
                    switch (aspectMode) {
                        // Fixed ratios ignore the video's own size; for 90 or 270 they are
                        // inverted to match the swapped specs.
                        case 4: // 16:9 fit parent
                            tempAspectRatio = 16F / 9F;
                            if (rotation == 90 || rotation == 270)
                                tempAspectRatio = 1F / tempAspectRatio;
                            break;
                        case 5: // 4:3 fit parent
                            tempAspectRatio = 4F / 3F;
                            if (rotation == 90 || rotation == 270)
                                tempAspectRatio = 1F / tempAspectRatio;
                            break;
                        case 0:
                        case 1:
                        case 2:
                        default:
                            tempAspectRatio = (float) videoWidth / (float) videoHeight;

                            // Display ratio = storage ratio × SAR, e.g. 720x576 with SAR 16:15
                            // gives 1.25 × 16/15 ≈ 1.333.
                            if (sarNum > 0 && sarDen > 0)
                                tempAspectRatio = tempAspectRatio * sarNum / sarDen;
                            break;
                    }

                    // True when the video is wider than the available box.
                    boolean useVideoSize = tempAspectRatio > specAspectRatio;
                    switch (aspectMode) {
                        case 1: // aspect fill parent
                            // Fill covers the whole box and overflows one side: spec 1080x1920
                            // with ratio 16/9 gives 3413x1920.
                            if (useVideoSize) {
                                w = (int) (heightSpecSize * tempAspectRatio);
                                h = heightSpecSize;
                            } else {
                                w = widthSpecSize;
                                h = (int) (widthSpecSize / tempAspectRatio);
                            }
                            break;
                        case 0: // aspect fit parent
                        case 4:
                        case 5:
                            // Fit stays inside the box: spec 1080x1920 with ratio 16/9 gives
                            // 1080x607.
                            if (useVideoSize) {
                                w = widthSpecSize;
                                h = (int) (widthSpecSize / tempAspectRatio);
                            } else {
                                w = (int) (heightSpecSize * tempAspectRatio);
                                h = heightSpecSize;
                            }
                            break;
                        // Mode 2 and unknown modes never scale past the native video size; below
                        // that they fit.
                        default: // aspect wrap content
                            if (useVideoSize) {
                                w = Math.min(videoWidth, widthSpecSize);
                                h = (int) (w / tempAspectRatio);
                            } else {
                                h = Math.min(videoHeight, heightSpecSize);
                                w = (int) (h * tempAspectRatio);
                            }
                            break;
                    }
                } else if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // The parent has determined an exact size for the child.
                    if (videoWidth * h < w * videoHeight) {
                        // The ratios are compared by cross-multiplying ints, and the side too long
                        // for the video ratio is shrunk.
                        w = h * videoWidth / videoHeight;
                    } else if (videoWidth * h > w * videoHeight) {
                        // E.g. spec 1000x1000 with a 1920x1080 video gives h = 1000*1080/1920 =
                        // 562.
                        h = w * videoHeight / videoWidth;
                    }
                } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                    // The parent has determined an exact size for the child, and the child itself has
                    // the option of choosing a size up to the maximum size of the parent.
                    int tempHeight = w * videoHeight / videoWidth;
                    // If the derived height exceeds an AT_MOST limit, the spec height is kept and
                    // the video ratio is not preserved.
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && tempHeight > h) {
                        // Out of parent.
                    } else {
                        h = tempHeight;
                    }
                } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // The parent has determined an exact size for the child, and the child itself has
                    // the option of choosing a size up to the maximum size of the parent.
                    int tempWidth = h * videoWidth / videoHeight;
                    if (widthSpecMode == View.MeasureSpec.AT_MOST && tempWidth > w) {
                        // Out of parent.
                    } else {
                        w = tempWidth;
                    }
                } else {
                    // The child can assign itself any size it wants, from zero up to the given size.
                    int tempWidth = videoWidth;
                    int tempHeight = videoHeight;
                    // Starts from the native video size; height is clamped first and width last,
                    // so the width bound always holds.
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && tempHeight > h) {
                        tempHeight = h;
                        tempWidth = tempHeight * videoWidth / videoHeight;
                    }
                    if (widthSpecMode == View.MeasureSpec.AT_MOST && tempWidth > w) {
                        tempWidth = w;
                        tempHeight = tempWidth * videoHeight / videoWidth;
                    }
                    w = tempWidth;
                    h = tempHeight;
                }
            } else {
                // no size yet, adopt the default sizes
                w = defaultWidth;
                h = defaultHeight;
            }
        }

        // In mode 3 these are still the packed, possibly swapped, MeasureSpec values rather than
        // pixel sizes.
        measuredWidth = w;
        measuredHeight = h;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    /**
     * 0 fit, 1 fill, 2 wrap content, 3 match parent, 4 16:9 fit, 5 4:3 fit; any other value
     * behaves like 2. Takes effect on the next measure call.
     */
    public void setAspectMode(int aspectMode) {
        this.aspectMode = aspectMode;
    }
}
