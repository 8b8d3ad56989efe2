/*
 * Keeps three native stages in step for sizes and lifecycle. Each size change also registers the
 * tone stage's output texture as the beauty stage's blur input, so that input is set only once
 * setOutputSize has run.
 */
package com.velreren.qyrecorder.filter.base;

import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilter;

/**
 * 美颜主处理 Filter<br/>
 * 依次调用 normalFilter、toneFilter 与 beautifyFilter；
 * normalFilter 的输出交给 toneFilter 和 beautifyFilter，
 * toneFilter 的输出纹理作为 beautifyFilter 的模糊纹理。
 */
public final class BeautyFilterGroup extends GPUImageFilter {
    /**
     * normal Filter
     */
    private NormalFilter normalFilter = new NormalFilter();

    /**
     * tone Filter
     */
    private ToneFilter toneFilter = new ToneFilter();

    /**
     * beautify Filter
     */
    private BeautifyFilter beautifyFilter = new BeautifyFilter();

    @Override
    public final int drawFrame(
            final int textureId,
            final int width, final int height) {
        // The tone stage's return value is dropped: beautifyFilter reads the tone result through
        // the blur id set in setOutputSize, and takes normalFilter's texture as its main input.
        int currentTextureId = normalFilter.drawToTexture(textureId);
        toneFilter.drawToTexture(currentTextureId);
        // The last stage draws to the screen at width by height, while drawToTexture returns the
        // beauty stage's texture instead.
        currentTextureId = beautifyFilter.drawFrame(currentTextureId,
                width, height);
        return currentTextureId;
    }

    @Override
    public final void initialize() {
        normalFilter.initialize();
        toneFilter.initialize();
        beautifyFilter.initialize();
    }

    @Override
    public final void setOutputSize(final int width, final int height) {
        normalFilter.setOutputSize(width, height);
        toneFilter.setOutputSize(width, height);
        // Read after toneFilter has been sized, so the id handed over is refreshed on every size
        // change.
        final int textureId = toneFilter.getOutputTextureId();
        beautifyFilter.setBlurTextureId(textureId);
        beautifyFilter.setOutputSize(width, height);
    }

    public final void setTextureMatrix(final float[] matrix) {
        // Only the first stage samples the caller's texture; the later stages read textures made
        // inside the group, so they get no matrix.
        normalFilter.setTextureMatrix(matrix);
    }

    @Override
    public final int drawToTexture(final int textureId) {
        int currentTextureId = normalFilter.drawToTexture(textureId);
        toneFilter.drawToTexture(currentTextureId);
        currentTextureId = beautifyFilter.drawToTexture(currentTextureId);
        return currentTextureId;
    }

    @Override
    public final void setDisplaySize(final int width, final int height) {
        normalFilter.setDisplaySize(width, height);
        toneFilter.setDisplaySize(width, height);
        beautifyFilter.setDisplaySize(width, height);
    }

    @Override
    public final void destroy() {
        normalFilter.destroy();
        toneFilter.destroy();
        beautifyFilter.destroy();
        // Also destroys the group's own native instance, which the base constructor created.
        super.destroy();
    }

    @Override
    public final void release() {
        normalFilter.release();
        toneFilter.release();
        beautifyFilter.release();
        super.release();
    }

    public final void setBeautyLevel(final int level) {
        beautifyFilter.setBeautyLevel(level);
    }

}
