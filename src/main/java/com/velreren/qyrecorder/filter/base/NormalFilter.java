package com.velreren.qyrecorder.filter.base;

import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilter;
import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilterNative;

/**
 * First stage of the chain: samples the camera's external texture through its transform matrix.
 * Native type 10 (the native types follow FilterFactory: 1-8 effects, 9 plain, 12 beautify).
 */
public final class NormalFilter extends GPUImageFilter {

    @Override
    protected final void createNativeInstance(int type) {
        // The argument is ignored, and native type 10 is always used.
        super.createNativeInstance(10);
    }

    @Override
    protected final void initialize() {
        super.initialize();
    }

    public final void setTextureMatrix(float[] matrix) {
        // The matrix goes to the native instance as is.
        GPUImageFilterNative.setTextureMatrix(this.nativeHandle, matrix);
    }
}
