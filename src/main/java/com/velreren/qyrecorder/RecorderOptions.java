package com.velreren.qyrecorder;

public interface RecorderOptions {

    /**
     * Takes RecorderLimits.EventListener, whose callback is onError; setEventListener takes
     * ErrorListener.
     */
    void setErrorListener(RecorderLimits.EventListener errListener);

    void setEventListener(RecorderLimits.ErrorListener errListener);

    String getSessionId();

    long getElapsedTime();

    long getFileSize();

    String getFilePath();

}
