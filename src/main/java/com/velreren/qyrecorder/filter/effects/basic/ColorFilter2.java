package com.velreren.qyrecorder.filter.effects.basic;

import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilter;

/** Effect filter of FilterFactory type 2; drawn by the native filter of the same type. */
public final class ColorFilter2 extends GPUImageFilter {

    /**
     * Ignores the requested type: this filter always creates native type 2.
     */
    @Override
    protected final void createNativeInstance(int type) {
        // Fixed number; final, so no subclass can pass a different type.
        super.createNativeInstance(2);
    }
}
