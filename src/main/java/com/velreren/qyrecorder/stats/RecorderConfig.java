/*
 * Holds recorder settings and status flags, mostly in static fields shared by all instances, even
 * when written through instance methods. Setters drop out-of-range input, and several double as
 * getters: a negative or rejected argument leaves the stored value and returns it. Flag reads
 * share one lock, and a bit mask gates named categories.
 */
package com.velreren.qyrecorder.stats;

import com.velreren.qyrecorder.RecorderLimits;
import com.velreren.qyrecorder.RecorderOptions;

public abstract class RecorderConfig implements RecorderOptions, RecorderLimits, StatsReporter {

    protected static volatile boolean sessionActive = false;
    protected static volatile boolean audioEnabled = true;
    protected static volatile boolean debugEnabled = false;
    private static volatile long lastTimestamp;
    public static int videoBitrate = 256 * 1024;
    public static float smoothing = 2.0F;
    public static int maxBufferSize = 0x96000;
    public static float sharpness = 6.0F;
    /**
     * Bits 0x1 to 0x80 enable categories in isCategoryEnabled; 0 disables all of them and 0xFF
     * enables all of them.
     */
    public static volatile int filterMask = 1;

    private static boolean loggingEnabled = true;
    private static volatile int rotation = 90;
    private static int width = 1280;
    private static int height = 720;
    private static Float smoothingValue = 0.6F;

    private static int audioBitrate = 512 * 1000;
    private static int maxFps = 30;
    private static int fps = 30;
    private static volatile int cacheLevel = 5;
    /**
     * Guards the three session flags for the readers below and for setDebugEnabled.
     */
    private static Object lock = new Object();
    /**
     * Per-instance, unlike most fields here; counts consecutive successes in recordStreak.
     */
    private long streak = 0L;
    private static volatile long lastPts;

    public static float setSmoothing(float value) {
        // Accepts only values above 0.2 and up to about 1.0: 0.2 is rejected, while 1.0 is stored.
        if (0.2F < value && value < 1.0001F
        ) {
            smoothingValue = value;
        }
        return smoothingValue;
    }

    public static int getCacheLevel() {
        return cacheLevel;
    }

    public static synchronized long setLastPts(long pts) {
        // A negative pts stores nothing, so setLastPts(-1) just reads the last value.
        if (pts >= 0) {
            lastPts = pts;
        }
        return lastPts;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static synchronized long setLastTimestamp(long timestamp) {
        if (timestamp >= 0) {
            lastTimestamp = timestamp;
        }
        return lastTimestamp;
    }

    public static int setRotation(int rotationValue) {
        // Negative input is a pure read; 90 and 270 are kept, and any other value, such as 180,
        // becomes 0.
        if (rotationValue >= 0) {
            if (rotationValue != 90 && rotationValue != 270) {
                rotationValue = 0;
            }
            rotation = rotationValue;
        }
        return rotation;
    }

    public static int setFps(int fpsValue) {
        // A positive value is capped at maxFps, so 60 stores 30. Zero or a negative value stores
        // nothing and returns the current fps, capped at maxFps.
        if (fpsValue > 0) {
            if (fpsValue > maxFps) {
                fpsValue = maxFps;
            }
            fps = fpsValue;
        }else{
            if (fps > maxFps) {
                return maxFps;
            }
        }
        return fps;
    }

    public static void setResolution(int wid, int hei) {
        width = wid;
        height = hei;
    }

    public static void setDebugEnabled(boolean session) {
        synchronized (lock) {
            debugEnabled = session;
        }
    }

    public static boolean isCategoryEnabled(final String category) {
        // A mask of 0 or of all eight bits decides every category at once. Otherwise substrings
        // are tried in a fixed order and the first match wins, so with mask 0x4 the category
        // "video render" hits "render" and gets false. A name matching none is on whenever the
        // mask is nonzero.
        if (filterMask == 0 || filterMask == (0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x20 | 0x40 | 0x80)) {
            return filterMask != 0;
        }
        if (category.contains("display")) {
            return (filterMask & 0x1) != 0;
        }
        if (category.contains("render")) {
            return (filterMask & 0x2) != 0;
        }
        if (category.contains("video")) {
            return (filterMask & 0x4) != 0;
        }
        if (category.contains("audio")) {
            return (filterMask & 0x8) != 0;
        }
        if (category.contains("timestamp")) {
            return (filterMask & 0x10) != 0;
        }
        if (category.contains("rtmp")) {
            return (filterMask & 0x20) != 0;
        }
        if (category.contains("filter")) {
            return (filterMask & 0x40) != 0;
        }
        if (category.contains("stream")) {
            return (filterMask & 0x80) != 0;
        }
        return filterMask != 0;
    }

    /**
     * Each argument is checked on its own and stored only inside its range: buffer size above
     * 102400 up to 819200, sharpness 1 to 10, bitrate 102400 to 512000, smoothing 1 to 5.
     */
    public void setBitrateParams(int bitrate, float smoothingFactor, int bufferSize, float sharpnessFactor) {
        if (bufferSize > 100 * 1024 && bufferSize <= 800 * 1024) {
            maxBufferSize = bufferSize;
        }
        if (sharpnessFactor >= 1.0F && sharpnessFactor <= 10.0F) {
            sharpness = sharpnessFactor;
        }
        if (bitrate >= 100 * 1024 && bitrate <= 100 * 1024 * 5) {
            videoBitrate = bitrate;
        }
        if (smoothingFactor >= 1.0F && smoothingFactor <= 5.0F) {
            smoothing = smoothingFactor;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isSessionActive() {
        synchronized (lock) {
            return sessionActive;
        }
    }

    public boolean isAudioEnabled() {
        synchronized (lock) {
            return audioEnabled;
        }
    }

    public boolean isDebugEnabled() {
        synchronized (lock) {
            return debugEnabled;
        }
    }

    public boolean isStreaming() {
        return isSessionActive();
    }

    public boolean isInterrupted() {
        return isAudioEnabled();
    }

    /**
     * True while a session is on but no data is being sent (not connected yet, or sending ended).
     */
    public boolean isPaused() {
        return !isDebugEnabled();
    }

    public boolean isDelayStatEnabled() {
        return isCategoryEnabled("stream");
    }

    public final synchronized void recordStreak(boolean success) {
        if (success) {
            ++streak;
        } else {
            streak = 0;
        }
    }

    /**
     * Writes the static mask, so it changes category checks for every instance.
     */
    public void setDebugFlags(final int filterMask) {
        RecorderConfig.filterMask = filterMask;
    }

    public synchronized long getStreak() {
        return streak;
    }

    public static int bitrate(int bitrate) {
        // Accepts only values above 10240 up to 10240000 as the audio bitrate; any other value is
        // ignored and the current value is returned.
        if (bitrate > (10 * 1024) && bitrate <= (10 * 1024 * 1000)) {
            audioBitrate = bitrate;
        }
        return audioBitrate;
    }


}
