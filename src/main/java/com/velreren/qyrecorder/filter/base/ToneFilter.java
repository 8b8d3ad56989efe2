package com.velreren.qyrecorder.filter.base;

import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilter;
import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilterNative;

/**
 * Tone stage of the beauty group; its frame buffer texture is the blur input of BeautifyFilter.
 * Native type 11.
 */
public final class ToneFilter extends GPUImageFilter {

    @Override
    protected final void createNativeInstance(int type) {
        // The argument is ignored, and native type 11 is always used.
        super.createNativeInstance(11);
    }

    @Override
    protected final void initialize() {
        super.initialize();
    }

    public final int getOutputTextureId() {
        // Not cached. Each call asks the native instance for its first frame buffer texture.
        return GPUImageFilterNative.getFirstFrameBufferTextureId(this.nativeHandle);
    }
}
