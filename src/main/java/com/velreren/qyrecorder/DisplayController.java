/*
 * Declares what a camera display offers its callers: preview, debug and encoder sizing, beauty,
 * filter and orientation settings, snapshots, recording start and stop, face detection, camera,
 * flash and mirror switching, and pause, resume and release.
 */
package com.velreren.qyrecorder;

import java.io.File;

public interface DisplayController {

    public abstract void setDebugParams(int width, int height);

    public abstract void setBeautyLevel(int level);

    public abstract void setPreviewParams(int width, int height, int frameRate);

    public abstract void takeSnapshot(File outputFile);

    public abstract void setFilter(int filterType);

    public abstract void setDisplayMode(int orientation);

    public int startRecord(String key);

    public  boolean startFaceDetect();

    public void release();

    public void resumePreview();

    public void pausePreview();

    public int stopRecord();

    public int switchCamera();

    public int getCameraId();

    public int switchFlash(boolean on);

    public int setMirror(int angle);

    public void setEncoderParams(int bitrateKbit, int frameRate, Float scale);
}
