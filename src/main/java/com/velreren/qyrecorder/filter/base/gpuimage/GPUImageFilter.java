/*
 * Java side of a native filter object. The constructor obtains an instance handle, and every draw,
 * size and lifecycle method forwards that handle with its arguments. Subclasses pick another
 * instance type by overriding createNativeInstance, or replace the forwarding methods.
 */
package com.velreren.qyrecorder.filter.base.gpuimage;

import android.util.Log;

public class GPUImageFilter {

    private static final String DEFAULT_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    private static final String DEFAULT_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    /**
     * Stays 0 when createInstance fails; the constructor only logs this, so later calls still pass
     * 0 to the native side.
     */
    protected long nativeHandle;
    /**
     * Type last passed to createNativeInstance; 9 is also the type FilterFactory maps to a plain
     * GPUImageFilter.
     */
    private int instanceType = 9;
    private final String vertexShader;
    private final String fragmentShader;

    public GPUImageFilter() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        // Virtual call from the constructor: a subclass override runs before that subclass's field
        // initializers, so it can rely only on its argument and static data.
        createNativeInstance(9);
        if (nativeHandle == 0) {
            Log.e("GPUImageFilter", "createInstance failed!");
        }
    }

    public int drawFrame(int textureId, int screenWidth, int screenHeight) {
        return GPUImageFilterNative.onDrawFrame(nativeHandle, textureId, screenWidth, screenHeight);
    }


    protected void initialize() {
        GPUImageFilterNative.initialize(nativeHandle);
    }

    protected void createNativeInstance(int type) {
        instanceType = type;
        nativeHandle = GPUImageFilterNative.createInstance(instanceType);
    }

    /**
     * Public entry to the protected initialize, so it dispatches to any subclass override.
     */
    final public void start() {
        initialize();
    }

    public void setOutputSize(int surfaceWidth, int surfaceHeight) {
        GPUImageFilterNative.onOutputSizeChanged(nativeHandle, surfaceWidth, surfaceHeight);

    }

    public int drawToTexture(int textureId) {
        return GPUImageFilterNative.onDrawToTexture(nativeHandle, textureId);
    }

    public void destroy() {
        GPUImageFilterNative.destroy(nativeHandle);
    }


    public void setDisplaySize(int mDisplayWidth, int mDisplayHeight) {
        GPUImageFilterNative.onDisplaySizeChanged(nativeHandle, mDisplayWidth, mDisplayHeight);
    }

    public void release() {
        GPUImageFilterNative.releaseInstance(nativeHandle);

    }

}
