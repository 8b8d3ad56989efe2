/*
 * Base for a GLSurfaceView renderer that shows camera frames. It keeps the GL state the subclass
 * fills in (camera texture id, output texture, view and output sizes, vertex buffer ids) and owns
 * two draw stages: an optional effect filter chosen by type, and a DisplayFilter that puts the
 * final texture on screen. Every GL call here is queued onto the GL thread with queueEvent, so
 * these methods can be called from any thread and return before the work runs. Sizes reach both
 * stages through applyFilterSize. captureFrame reuses the DisplayFilter to read one frame back as
 * a Bitmap for the subclass.
 */
package com.velreren.qyrecorder.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.velreren.qyrecorder.DisplayController;
import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilter;
import com.velreren.qyrecorder.filter.factory.FilterFactory;
import com.velreren.qyrecorder.utils.ImageSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GLSurfaceView renderer base of the preview: holds the GL state shared with the subclass (camera
 * texture, output and view sizes, vertex buffers), the optional effect filter and the filter that
 * draws the final texture to the screen.
 */
public abstract class BaseDisplayRenderer implements GLSurfaceView.Renderer, DisplayController {
    protected final Context appContext;
    protected final GLSurfaceView surfaceView;
    /**
     * -1 means no camera texture exists; deleteSurfaceTexture sets it back to -1 after deleting
     * the texture.
     */
    protected int surfaceTextureId = -1;
    protected int outputWidth, outputHeight;
    protected int viewWidth, viewHeight;
    protected int outputTextureId = -1;
    protected GPUImageFilter filter;
    /**
     * Last type passed to applyFilter, kept even when no filter was created for it.
     */
    protected int filterType = 0;
    /** Vertex buffer ids: cube coordinates and texture coordinates (TextureRotationUtil). */
    protected int maskX = -1, maskY = -1;
    protected ImageSource frameSource;
    /**
     * deleteSurfaceTexture changes surfaceTextureId and pendingTextureCount only while holding
     * this lock.
     */
    protected final Object frameLock = new Object();
    /** Above 0 while a camera switch still has GL work queued; no frame is drawn meanwhile. */
    protected int pendingTextureCount = 0;
    protected boolean textureReady = false;
    protected final DisplayFilter displayFilter = new DisplayFilter();

    public BaseDisplayRenderer(Context context, GLSurfaceView surfaceView) {
        this.appContext = context;
        this.surfaceView = surfaceView;
        // The client version must be set before setRenderer, and the render mode only after it. In
        // WHEN_DIRTY mode a frame is drawn only when requestRender is called.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(this);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    protected abstract void onBitmapCaptured(Bitmap bitmap);

    @Override
    public void resumePreview() {
    }

    @Override
    public void pausePreview() {
    }

    /** Frees the GL objects of this renderer on the GL thread. */
    @Override
    public void release() {
        // Queued because glDeleteProgram needs the GL context, which is current only on the GL
        // thread. Only the display program is freed here.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                displayFilter.release();
            }
        });
    }

    @Override
    public void setFilter(final int type) {
        // Creating and tearing down a filter touches GL objects, so the change is queued rather
        // than run on the caller's thread; queued changes apply in call order.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                applyFilter(type);
            }
        });
    }

    /** Replaces the effect filter (FilterFactory type; 0 = none). Runs on the GL thread. */
    protected void applyFilter(int type) {
        filterType = type;
        if (filter != null) {
            // onFilterDetach runs while the old filter still exists, before destroy and release,
            // so a subclass can unhook it first.
            onFilterDetach();
            filter.destroy();
            filter.release();
            filter = null;
        }
        // A null result is allowed by the check below; no effect stage runs then.
        filter = FilterFactory.createFilter(type);
        if (filter != null) {
            filter.start();
        }
        // Pushes the current view and output sizes into the newly created filter.
        applyFilterSize();
    }

    /** Called before the effect filter is destroyed. */
    protected void onFilterDetach() {
    }

    protected void applyFilterSize() {
        if (filter != null) {
            filter.setDisplaySize(viewWidth, viewHeight);
            filter.setOutputSize(outputWidth, outputHeight);
        }
        // Runs even with no effect filter, so the screen stage keeps the view size.
        displayFilter.setSize(viewWidth, viewHeight);
    }

    /**
     * Draws the current output texture into an offscreen frame of the output size on the GL
     * thread, reads it back and hands it to onBitmapCaptured.
     */
    protected void captureFrame() {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Sizes are read when the event runs, not when captureFrame was called.
                int width = outputWidth, height = outputHeight;
                int[] fbo = new int[1], tex = new int[1];
                // A temporary framebuffer backed by an empty RGBA texture of the output size
                // becomes the draw target. The frame is therefore drawn at output resolution and
                // not onto the screen.
                GLES20.glGenFramebuffers(1, fbo, 0);
                GLES20.glGenTextures(1, tex, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, tex[0], 0);
                // 4 bytes per RGBA pixel: a 1280x720 output needs 1280*720*4 = 3,686,400 bytes.
                ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                // draw sets the viewport from the DisplayFilter size. The size is switched to the
                // output size for this one draw, then put back to the view size for normal
                // drawing.
                displayFilter.setSize(width, height);
                displayFilter.draw(outputTextureId, maskX, maskY);
                displayFilter.setSize(viewWidth, viewHeight);
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                // Binding framebuffer 0 and restoring the view viewport return later draws to the
                // screen. The temporary objects are deleted only after the pixels have been read.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glDeleteFramebuffers(1, fbo, 0);
                GLES20.glDeleteTextures(1, tex, 0);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(pixels);
                // GL rows start at the bottom.
                Matrix flip = new Matrix();
                flip.preScale(1f, -1f);
                // The flipped copy is a new bitmap; onBitmapCaptured is called on the GL thread.
                onBitmapCaptured(Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false));
            }
        });
    }

    /**
     * Deletes the camera texture on the GL thread and takes one off pendingTextureCount (a camera
     * switch counts this and its queued prepare).
     */
    protected void deleteSurfaceTexture() {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The count goes down even when no texture was left to delete, so every queued
                // call balances exactly one count taken for it.
                synchronized (frameLock) {
                    if (surfaceTextureId != -1) {
                        GLES20.glDeleteTextures(1, new int[]{surfaceTextureId}, 0);
                        surfaceTextureId = -1;
                    }
                    pendingTextureCount--;
                }
            }
        });
    }

    /**
     * Draws a 2D texture over the whole viewport with vertex buffers of positions and texture
     * coordinates. Used for the screen and, on its own context, for the video encoder.
     */
    public static final class DisplayFilter {
        /**
         * Positions pass straight through with no matrix, so the cube buffer must already hold
         * clip-space coordinates; only the xy of each texture coordinate is used.
         */
        private static final String VERTEX = "attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\n"
                + "varying vec2 textureCoordinate;\n"
                + "void main() {\n"
                + "    gl_Position = position;\n"
                + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                + "}";
        private static final String FRAGMENT = "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "void main() {\n"
                + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                + "}";
        private int program = 0, position, coordinate, sampler;
        private int width, height;

        public void init() {
            // Needs a current GL context. Until init runs, program stays 0 and draw does nothing.
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
            GLES20.glLinkProgram(program);
            position = GLES20.glGetAttribLocation(program, "position");
            coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            sampler = GLES20.glGetUniformLocation(program, "inputImageTexture");
        }

        private static int shader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] ok = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
            // A compile failure is only logged; the shader id is returned and attached either way.
            if (ok[0] == 0) {
                Log.e("DisplayFilter", "shader: " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Both buffers hold 2 floats per vertex. Four vertices drawn as a triangle strip cover one
         * quad spanning the viewport.
         */
        public void draw(int textureId, int cubeBuffer, int textureBuffer) {
            // Nothing is drawn before init or after release, for a texture id of 0 or below, or
            // while either buffer id is -1.
            if (program == 0 || textureId <= 0 || cubeBuffer == -1 || textureBuffer == -1) {
                return;
            }
            // With no size set, whatever viewport is already current is kept.
            if (width > 0 && height > 0) {
                GLES20.glViewport(0, 0, width, height);
            }
            GLES20.glUseProgram(program);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cubeBuffer);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureBuffer);
            GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(coordinate);
            // The attribute pointers keep their buffers after the binding is cleared, so unbinding
            // here does not change the draw.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            // The texture goes on unit 0, and the sampler uniform is pointed at unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(sampler, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Attributes and the texture binding are undone so later draws start without them.
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(coordinate);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        public void release() {
            // Resetting program to 0 makes a second release, and any later draw, a no-op.
            if (program != 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
    }
}
