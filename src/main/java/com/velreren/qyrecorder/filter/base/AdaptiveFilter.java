/*
 * Routes each frame through either a plain chain or a three-stage beauty chain. Both are kept
 * sized and alive, because every size, matrix and lifecycle call goes to both. drawToTexture
 * samples a face count to choose between them, and drawFrame reuses that choice. A beauty level of
 * 0 forces the plain chain.
 */
package com.velreren.qyrecorder.filter.base;

import android.content.Context;
import com.velreren.qyrecorder.face.FaceDetector;
import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilter;

public final class AdaptiveFilter extends GPUImageFilter {

    /**
     * Static, so setBeautyLevel on any instance changes routing for all instances; kept in 0..5.
     */
    private static volatile int beautyLevel = 5;

    private volatile boolean useBeauty = true;
    private int lastFaceCount = 0;
    NormalFilter normalFilter = new NormalFilter();
    BeautyFilterGroup beautyGroup = new BeautyFilterGroup();
    public AdaptiveFilter(Context context) {

    }
    @Override
    public final int drawFrame(final int textureId, final int width, final int height) {
        if (beautyLevel != 0 && useBeauty) {
            return beautyGroup.drawFrame(textureId, width, height);
        }
        return normalFilter.drawFrame(textureId, width, height);
    }

    @Override
    protected final void initialize() {
        normalFilter.initialize();
        beautyGroup.initialize();
    }

    @Override
    public final void setOutputSize(final int width, final int height) {
        normalFilter.setOutputSize(width, height);
        beautyGroup.setOutputSize(width, height);
    }

    public final void setTextureMatrix(final float[] matrix) {
        normalFilter.setTextureMatrix(matrix);
        beautyGroup.setTextureMatrix(matrix);
    }

    @Override
    public final int drawToTexture(final int textureId) {
        // useBeauty flips only when the count crosses zero, so beauty starts on and stays on until
        // a face is seen and then lost. Trace: counts 0,0 keep it on; 0 then 2 keeps it on; 2 then
        // 0 turns it off; 0 then 0 keeps it off.
        final int faceCount = FaceDetector.decayHoldCount();
        if ((lastFaceCount == 0 && faceCount > 0)
                || (lastFaceCount > 0 && faceCount == 0)) {
            useBeauty = faceCount > 0;
        }
        lastFaceCount = faceCount;

        if (beautyLevel != 0 && useBeauty) {
            return beautyGroup.drawToTexture(textureId);
        }
        return normalFilter.drawToTexture(textureId);
    }

    @Override
    public final void destroy() {
        normalFilter.destroy();
        beautyGroup.destroy();
    }

    @Override
    public final void setDisplaySize(final int width, final int height) {
        normalFilter.setDisplaySize(width, height);
        beautyGroup.setDisplaySize(width, height);
    }

    @Override
    public final void release() {
        normalFilter.release();
        beautyGroup.release();
    }

    public final void setBeautyLevel(final int level) {
        // Clamped before storing and forwarding: 9 becomes 5, -3 becomes 0, and 0 then sends
        // frames to the plain chain.
        final int clamped = beautyLevel = Math.max(0, Math.min(5, level));
        beautyGroup.setBeautyLevel(clamped);
    }
}
