/*
 * Static native entry points, with the library loaded when the class is first initialized. Most
 * methods take the handle returned by createInstance. setLoggerOpen, getExternalOESTextureID and
 * setTexImagePath take no handle.
 */
package com.velreren.qyrecorder.filter.base.gpuimage;

public class GPUImageFilterNative {
    /**
     * 设置美颜等级
     *
     * @param level 等级值
     */
    public static native void setBeautyLevel(long bean, int level);

    public static native void setBlurTextureId(long bean, int textureId);

    public static native void setTextureMatrix(long bean, float[] matrix);

    public static native int getFirstFrameBufferTextureId(long bean);
    public static native long createInstance(int type);
    public static native void releaseInstance(long bean);

    public static native int onDrawFrame(long bean, int textureId, int width, int height);
    public static native int onDrawToTexture(long bean, int textureId);
    public static native void onDisplaySizeChanged(long bean, int displayWidth, int displayHeight);
    public static native void onOutputSizeChanged(long bean, int surfaceWidth, int surfaceHeight);
    public static native void initialize(long bean);
    public static native void destroy(long bean);
    public static native void setLoggerOpen(boolean open);
    public static native int getExternalOESTextureID();
    public static native void setTexImagePath(String path);

    static {
        // Runs before any native method here can be called, so each of them resolves against this
        // library; a failed load surfaces as an error at that point.
        System.loadLibrary("qycream");
    }
}
