package com.velreren.qyrecorder.filter.gles;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL version and renderer of the preview's context, logged once per surface.
 */
public final class GlCapabilities {
    /**
     * Volatile because they are written on the GL thread and may be read on others.
     */
    public static volatile String version, renderer;

    /**
     * Call on the GL thread while the context is current.
     */
    public static void load(GL10 gl) {
        version = gl.glGetString(GL10.GL_VERSION);
        renderer = gl.glGetString(GL10.GL_RENDERER);
        Log.i("GlCapabilities", "GL_VERSION:" + version + " GL_RENDERER:" + renderer);
    }
}
