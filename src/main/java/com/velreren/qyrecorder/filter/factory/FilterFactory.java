/*
 * Maps a numeric type to a newly built filter and returns a fresh object on every call. Types 1
 * through 8 give effect filters, and 9 gives the plain GPUImageFilter.
 */
package com.velreren.qyrecorder.filter.factory;

import com.velreren.qyrecorder.filter.effects.basic.ColorFilter2;
import com.velreren.qyrecorder.filter.effects.basic.GrayscaleFilter;
import com.velreren.qyrecorder.filter.effects.basic.InvertFilter;
import com.velreren.qyrecorder.filter.effects.basic.OverlayFilter;
import com.velreren.qyrecorder.filter.effects.basic.PassThroughFilter;
import com.velreren.qyrecorder.filter.effects.basic.SepiaFilter;
import com.velreren.qyrecorder.filter.effects.basic.SoftFocusFilter;
import com.velreren.qyrecorder.filter.effects.basic.VignetteFilter;
import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilter;

public final class FilterFactory {

    /**
     * Records the last requested type, including types that produced no filter.
     */
    private static int currentType;
    public static GPUImageFilter createFilter(int type) {
        currentType = type;
        switch (type) {
            case 1:
                return new PassThroughFilter();
            case 2:
                return new ColorFilter2();
            case 3:
                return new GrayscaleFilter();
            case 4:
                return new SepiaFilter();
            case 5:
                return new InvertFilter();
            case 6:
                return new SoftFocusFilter();
            case 7:
                return new OverlayFilter();
            case 8:
                return new VignetteFilter();
            case 9:
                // Default shaders, native instance type 9.
                return new GPUImageFilter();
            // Any type outside 1..9, such as 0 or 10, yields null, so callers must check the
            // result before use.
            default:
                return null;
        }
    }
}
