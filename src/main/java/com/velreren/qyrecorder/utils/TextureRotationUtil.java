package com.velreren.qyrecorder.utils;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex buffers of the full-screen quad and of its texture coordinates for a rotation and flips.
 * Each builder returns the GL buffer id, or -1 when no buffer could be made.
 */
public final class TextureRotationUtil {
    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * One (s, t) pair per corner of CUBE. For example, corner (-1, -1) takes texture (0, 1).
     */
    private static final float[] NO_ROTATION = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    private static final float[] ROTATED_90 = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    private static final float[] ROTATED_180 = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    private static final float[] ROTATED_270 = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};

    /** Buffer of the quad's corner positions. */
    public static int a() {
        return buffer(CUBE);
    }

    /** Buffer of texture coordinates rotated by 0, 90, 180 or 270 degrees, then flipped. */
    public static int a(int rotation, boolean flipHorizontal, boolean flipVertical) {
        // The tables are cloned so the flips below never alter the shared static arrays.
        float[] coords;
        switch (rotation) {
            case 90: coords = ROTATED_90.clone(); break;
            case 180: coords = ROTATED_180.clone(); break;
            case 270: coords = ROTATED_270.clone(); break;
            // Any other angle, including 360 or a negative one, means no rotation.
            default: coords = NO_ROTATION.clone(); break;
        }
        // Flips apply after rotation and act on texture axes; for example, s = 0 becomes 1.
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) coords[i] = 1f - coords[i];
            if (flipVertical) coords[i + 1] = 1f - coords[i + 1];
        }
        return buffer(coords);
    }

    /** Deletes a buffer made here. */
    public static void a(int bufferId) {
        GLES20.glDeleteBuffers(1, new int[]{bufferId}, 0);
    }

    private static int buffer(float[] data) {
        // 4 bytes per float, so the 8 values take 32 bytes. A direct buffer in native order lets
        // GL read the memory.
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(data).position(0);
        int[] id = new int[1];
        GLES20.glGenBuffers(1, id, 0);
        // Id 0 means no buffer was generated.
        if (id[0] == 0) {
            return -1;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, fb, GLES20.GL_STATIC_DRAW);
        // Unbinding means later attribute pointers with no buffer bound are not taken as offsets
        // into this one.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return id[0];
    }
}
