/*
 * Wraps a native beauty-filter instance built from a pass-through vertex shader and a fragment
 * shader read from assets. Its level and blur texture are pushed to the native side through its
 * handle.
 */
package com.velreren.qyrecorder.filter.base;

import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilter;
import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilterNative;
import com.velreren.qyrecorder.utils.AssetUtils;

/**
 * 美颜 Filter
 */
public final class BeautifyFilter extends GPUImageFilter {

    /**
     * 顶点着色器
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    " \n" +
                    "varying vec2 textureCoordinate;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";

    public BeautifyFilter() {
        // 片元着色器从 assets 读取
        super(VERTEX_SHADER, AssetUtils.readAsset("beautify_fragment.glsl"));
    }

    @Override
    protected final void initialize() {
        super.initialize();
    }

    /**
     * The base constructor calls this method, so the override already runs during construction.
     * The native instance is therefore created as type 12, whatever type is passed in.
     */
    @Override
    protected final void createNativeInstance(int type) {
        // 原生美颜实例类型固定为 12
        super.createNativeInstance(12);
    }

    /**
     * The level is passed through unchecked; on the AdaptiveFilter path it is already clamped to
     * 0..5.
     */
    public final void setBeautyLevel(int level) {
        GPUImageFilterNative.setBeautyLevel(this.nativeHandle, level);
    }

    public final void setBlurTextureId(final int textureId) {
        GPUImageFilterNative.setBlurTextureId(this.nativeHandle, textureId);
    }
}
