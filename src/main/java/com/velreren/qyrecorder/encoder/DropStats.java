/*
 * Encodes the preview's frames to H.264 on a dedicated HandlerThread and counts the frames the
 * sender drops. The public methods run on the caller's thread, synchronized on the instance, and
 * only post tasks to the encoder handler, so codec and EGL state is touched on that one thread in
 * posting order. start posts prepare; each setTimestamp posts encodeFrame, which first drains
 * finished output into the config's PacketQueue and then draws the next frame. stop posts
 * releaseEncoder, which ends the stream, drains what is left and quits the thread. The texture id
 * and vertex buffers are written from outside and read under LOCK while drawing.
 */
package com.velreren.qyrecorder.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.velreren.qyrecorder.ConfigLoader;
import com.velreren.qyrecorder.audio.AudioRecorderThread;
import com.velreren.qyrecorder.buffer.AudioPacket;
import com.velreren.qyrecorder.buffer.PacketQueue;
import com.velreren.qyrecorder.camera.BaseDisplayRenderer;
import com.velreren.qyrecorder.stats.RecorderConfig;

import java.nio.ByteBuffer;

/**
 * H.264 video encoder fed from the preview's output texture: on its own thread, with an EGL context
 * shared with the preview, it draws each frame into MediaCodec's input surface and queues the
 * output as video packets (type 1 codec config, 2 key frame, 3 other frames, which the sender may
 * drop). Timestamps are ms since the first frame, whose elapsed-realtime instant is the video base
 * (RecorderConfig.setLastTimestamp). The static counters keep the frames the sender dropped.
 */
public final class DropStats {
    /** Held while the output texture id is set or read. */
    public static final Object LOCK = new Object();
    /**
     * Grows only through record, which is synchronized on the class, and is read only for its log
     * line.
     */
    private static long droppedFrames = 0;

    /**
     * Reused by every dequeueOutputBuffer call in drain, so it is only valid until the next
     * dequeue.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Written by start and stop under the instance lock and read without the lock by isRecording;
     * while false, the public methods post nothing to the handler.
     */
    private volatile boolean recording = false;
    /**
     * 0 means there is no texture yet, and encodeFrame then skips the frame. These are volatile
     * because the preview thread writes them while the encoder thread reads them.
     */
    private volatile int textureId = 0;
    private volatile int cubeBuffer = -1, textureBuffer = -1;
    private HandlerThread thread;
    private Handler handler;
    private EncoderConfig config;
    private MediaCodec codec;
    private Surface inputSurface;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private BaseDisplayRenderer.DisplayFilter drawer;
    /**
     * baseNs is the preview timestamp that maps to pts 0, and is -1 until the first frame after
     * start; lastPtsNs is the pts of the last drawn frame and is used to continue the timeline on
     * a rebase.
     */
    private long baseNs = -1, lastPtsNs = 0;
    private boolean rebase = false;

    /**
     * One recording's settings, given to start and kept in config for use by setupEgl and drain.
     */
    public static final class EncoderConfig {
        final PacketQueue queue;
        final int width, height, bitrate, frameRate;
        final EGLContext sharedContext;

        public EncoderConfig(PacketQueue queue, int width, int height, int bitrate, int frameRate,
                             EGLContext sharedContext, AudioRecorderThread audioRecorder) {
            this.queue = queue;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.sharedContext = sharedContext;
        }
    }

    /**
     * The sender dropped n video frames (dropped), or sent a frame again, after a run of n dropped
     * frames when n > 1.
     */
    public static synchronized void record(boolean dropped, int n) {
        // A drop adds n. A resend after a run of more than one drop only logs, and nothing here
        // resets the total.
        if (dropped) {
            droppedFrames += n;
        } else if (n > 1) {
            Log.i("DropStats", "sending again after " + n + " dropped frames, " + droppedFrames + " in all");
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void start(final EncoderConfig config) {
        if (recording) {
            return;
        }
        // A previous recording's thread may still be draining and releasing its codec, and joining
        // it keeps two encoders from running at once. If the wait is interrupted, the flag is
        // restored and start goes ahead without waiting.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        this.config = config;
        recording = true;
        // Reset so that the first frame of this recording becomes pts 0.
        baseNs = -1;
        thread = new HandlerThread("video_encoder");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The codec and the EGL context are built on the encoder thread because the context has to
        // be current on the thread that draws.
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepare(config);
            }
        });
    }

    public synchronized void stop() {
        if (!recording) {
            return;
        }
        // This is cleared before the release task is posted. Frame tasks posted earlier still run
        // before it, because the handler runs tasks in order.
        recording = false;
        final HandlerThread encoderThread = thread;
        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseEncoder();
                // quitSafely lets the tasks that are already due finish and then ends the looper,
                // which is what lets a later start's join return.
                encoderThread.quitSafely();
            }
        });
    }

    /** The next camera's frames continue the timeline and start with a key frame. */
    public synchronized void onCameraSwitching() {
        if (!recording) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The next encodeFrame recomputes baseNs so that the new camera's timestamps carry
                // on from the last pts.
                rebase = true;
                if (codec != null) {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    codec.setParameters(params);
                }
            }
        });
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setCubeBuffer(int cubeBuffer) {
        this.cubeBuffer = cubeBuffer;
    }

    public void setTextureBuffer(int textureBuffer) {
        this.textureBuffer = textureBuffer;
    }

    /** A new preview frame with this SurfaceTexture timestamp (ns) is ready. */
    public synchronized void setTimestamp(final long timestampNs) {
        if (!recording) {
            return;
        }
        // Each preview frame becomes one task, and the handler's queue keeps the frames in order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                encodeFrame(timestampNs);
            }
        });
    }

    /** The preview's EGL context changed: the encoder's context is made again, shared with it. */
    public synchronized void updateSharedContext(final EGLContext sharedContext) {
        if (!recording) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The old context is destroyed and a new one is built on the same input surface,
                // sharing the new preview context so the texture id stays valid.
                releaseEgl();
                setupEgl(sharedContext);
            }
        });
    }

    /**
     * Sets up a surface-input AVC encoder with a key frame about every second, then EGL on its
     * input surface. On any exception it releases what was made and reports error 116; codec is
     * null afterwards, so encodeFrame returns early for every later frame.
     */
    private void prepare(EncoderConfig config) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", config.width, config.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType("video/avc");
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface to come after configure and before start.
            inputSurface = codec.createInputSurface();
            codec.start();
            setupEgl(config.sharedContext);
        } catch (Exception e) {
            Log.e("DropStats", "create video encoder failed: " + e);
            releaseEncoder();
            ConfigLoader.getEngine().notifyError(116, 2, "create video encoder failed");
        }
    }

    /**
     * The EGL_RECORDABLE_ANDROID config lets GLES 2 render into the codec's surface, and sharing
     * sharedContext makes the preview's texture usable here. The drawer is set up only after the
     * context has been made current, at the encode size.
     */
    private void setupEgl(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        drawer = new BaseDisplayRenderer.DisplayFilter();
        drawer.init();
        drawer.setSize(config.width, config.height);
    }

    private void encodeFrame(long timestampNs) {
        // Skips the frame when prepare failed or EGL has been released.
        if (codec == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        // Takes the output of earlier frames without waiting before submitting a new frame, so the
        // codec's output buffers get freed.
        drain(false);
        // On the first frame, its preview timestamp becomes pts 0 and the elapsedRealtime of that
        // moment is stored as the video base.
        if (baseNs < 0) {
            baseNs = timestampNs;
            RecorderConfig.setLastTimestamp(SystemClock.elapsedRealtime());
        } else if (rebase) {
            // Example at 25 fps, in ms for short: with a last pts of 4,000 and the new camera's
            // first timestamp at 90,000, baseNs = 90,000 − 4,000 − 40 = 85,960, so this frame gets
            // pts 4,040, one frame interval after the last. The max(1, …) avoids dividing by zero
            // when frameRate is 0.
            baseNs = timestampNs - lastPtsNs - 1000000000L / Math.max(1, config.frameRate);
            rebase = false;
        }
        // The lock keeps the texture id from changing mid-draw. A frame with no texture returns
        // before lastPtsNs is touched, so the timeline stays where it was.
        synchronized (LOCK) {
            if (textureId == 0) {
                return;
            }
            drawer.draw(textureId, cubeBuffer, textureBuffer);
        }
        lastPtsNs = timestampNs - baseNs;
        // The pts is given in ns here; the codec reports it in µs, and drain turns that into ms.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, lastPtsNs);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Moves every finished output buffer into the packet queue. Without endOfStream it polls with
     * a zero timeout and returns as soon as nothing is ready. With endOfStream it signals end of
     * input and waits up to 10 ms per dequeue, until the end-of-stream buffer arrives or a wait
     * times out.
     */
    private void drain(boolean endOfStream) {
        if (endOfStream) {
            codec.signalEndOfInputStream();
        }
        while (true) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            // Negative indexes other than try-again (format or buffers changed) carry no data and
            // have no buffer to release.
            if (index < 0) {
                continue; // output format or buffers changed
            }
            if (info.size > 0) {
                ByteBuffer out = codec.getOutputBuffer(index);
                AudioPacket packet = new AudioPacket();
                // Codec config wins over key frame, so flags holding both CODEC_CONFIG and
                // KEY_FRAME give type 1.
                packet.type = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ? 1
                        : (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 2 : 3;
                // µs are converted to ms and narrowed to int, which holds about 24.8 days of
                // timeline.
                packet.timestamp = (int) (info.presentationTimeUs / 1000);
                packet.length = info.size;
                // The bytes are copied out because the buffer goes back to the codec just below.
                packet.data = new byte[info.size];
                out.position(info.offset);
                out.get(packet.data, 0, info.size);
                config.queue.enqueue(packet);
            }
            // Every dequeued buffer is released, including empty ones, or the codec runs out of
            // output buffers.
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /**
     * Releases the drawer while the context is still current, then unbinds the context and
     * destroys the surface and context. The reset fields let setupEgl run again and make
     * encodeFrame skip frames.
     */
    private void releaseEgl() {
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    /**
     * The order is: drain to end of stream while the codec runs, stop it, tear down the EGL that
     * renders into the input surface, then release the codec and the surface. A failing drain or
     * stop is only logged, so the rest is still released.
     */
    private void releaseEncoder() {
        try {
            if (codec != null) {
                drain(true);
                codec.stop();
            }
        } catch (Exception e) {
            Log.w("DropStats", "stop video encoder: " + e);
        }
        releaseEgl();
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
