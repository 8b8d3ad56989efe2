package com.velreren.qyrecorder;

import java.io.File;

/**
 * Control surface for preview and recording. Interface members are implicitly public and abstract,
 * so the explicit modifiers on some methods change nothing.
 */
public interface DisplayController {

    public abstract void setPreviewSize(int width, int height);

    public abstract void setMaxDuration(int second);

    public abstract void setVideoParams(int width, int height, int bitrate);

    public abstract void setOutputFile(File outputFile);

    public abstract void setFrameRate(int frameRate);

    public abstract void setOrientation(int orientation);

    public int open(String key);

    public  boolean isRecording();

    public void release();

    public void start();

    public void stop();

    public int getDuration();

    public int getPosition();

    public int getStatus();

    public int toggleFlash(boolean on);

    public int checkRotation(int angle);

    public void setEffect(int effectId, int wmMode, Float alpha);
}
