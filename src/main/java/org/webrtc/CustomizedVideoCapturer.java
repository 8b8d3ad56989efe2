/*
 * Turns an ICustomizedVideoFrameGenerator into a VideoCapturer that pushes raw byte frames to a
 * CapturerObserver on a java.util.Timer thread. The constructor checks the generator and copies
 * its size, rate and color format, and initialize stores the observer and creates the timer. The
 * calls must come in order: construct, initialize, startCapture, then stopCapture or dispose.
 * startCapture does nothing until initialize has run.
 */
package org.webrtc;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CustomizedVideoCapturer implements VideoCapturer {

    private final static String TAG = "CustomizedVideoCapturer";

    private ICustomizedVideoFrameGenerator generator = null;
    private CapturerObserver observer;
    private boolean initialized;
    private int width;
    private int height;
    private int fps;
    private ColorFormat colorFormat;
    private Timer capturingTimer;
    private int bitrate;

    /**
     * Throws a RuntimeException for a null generator or one reporting a width, height or fps of
     * zero or less, for example a width of 0.
     */
    public CustomizedVideoCapturer(ICustomizedVideoFrameGenerator generator) {

        this.generator = null;

        if (generator != null) {
            if ((generator.getWidth() > 0) &&
                    (generator.getHeight() > 0) &&
                    (generator.getFps() > 0)) {

                this.generator = generator;

                this.width = generator.getWidth();
                this.height = generator.getHeight();
                this.fps = generator.getFps();
                this.colorFormat = generator.getColorFormat();
                this.initialized = false;

            } else {
                throw new RuntimeException("Invalid parameters from generator."
                        + "  width: " + generator.getWidth()
                        + " height: " + generator.getHeight()
                        + " fps: " + generator.getFps());
            }
        } else {
            throw new RuntimeException("Null generator");
        }
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
        Log.d("nzy","initialize, observer null? " + (observer == null));
        this.capturingTimer = new Timer();
        this.initialized = true;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (initialized) {

            // The requested width, height and framerate are ignored; the generator's values from
            // construction are used. Calling start twice on the same timer schedules a second
            // task, and after stopCapture the next start creates a new timer.
            if (capturingTimer == null) {
                capturingTimer = new Timer();
            }
            // Fixed-delay schedule with a whole-millisecond period: fps 30 gives 1000 / 30 = 33
            // ms, about 30.3 frames per second. An fps above 1000 gives a period of 0, which
            // Timer.schedule rejects with an IllegalArgumentException.
            capturingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doCapture();
                }
            }, 0, (1000 / this.fps));
        }
    }

    private void doCapture() {
        // The timestamp is elapsedRealtime in milliseconds converted to nanoseconds, so its
        // resolution is one millisecond.
        final long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        if (this.generator == null) {
            throw new RuntimeException("Generator not initialized");
        }
        // Each frame is reported with rotation 0 and the size and color format copied at
        // construction.
        observer.onByteBufferFrameCaptured(this.generator.generateNextFrame(),
                this.width, this.height, 0, captureTimeNs, this.colorFormat);
    }

    @Override
    public void stopCapture() {
        if (capturingTimer != null) {
            // A cancelled Timer cannot take new tasks, so the field is cleared to let the next
            // startCapture build a new one.
            capturingTimer.cancel();
            capturingTimer = null;
        }
    }

    /**
     * Format changes are ignored, and frames keep the generator's size and rate.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {

    }

    @Override
    public void dispose() {
        if (capturingTimer != null) {
            capturingTimer.cancel();
        }
        if (this.generator != null) {
            this.generator = null;
        }
        // After dispose, startCapture does nothing until initialize is called again.
        this.initialized = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
