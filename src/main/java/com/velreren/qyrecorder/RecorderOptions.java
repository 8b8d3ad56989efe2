/*
 * Contract for registering error and event listeners and reading delay JSON, output size, frame
 * count and bitrate.
 */
package com.velreren.qyrecorder;

public interface RecorderOptions {

    void addErrorListener(RecorderLimits.ErrorListener errListener);

    void addEventListener(RecorderLimits.EventListener errListener);

    String getDelayJson();

    long getOutputKbits();

    long getFrameCount();

    String getBitrate();

}
