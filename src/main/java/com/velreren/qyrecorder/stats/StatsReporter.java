package com.velreren.qyrecorder.stats;

import com.velreren.qyrecorder.buffer.PacketQueue;
import com.velreren.qyrecorder.audio.AudioCallbacks;

/**
 * 数据统计
 */
public interface StatsReporter {

    /**
     * Reporting contract for recorder statistics and log filtering.
     */
    int getErrorCode();
    void startRecord(String name, PacketQueue queue);

    /**
     * Decides whether a message with this tag should be reported.
     */
    boolean isTagEnabled(int tag, String message);

    AudioCallbacks.DataListener getAudioCallback();
    boolean notifyError(int tag, int level, String message);

    /** True when a session is on but the stream connection is lost. */
    boolean needsReconnect();

    /** Number of audio buffers taken from the recorder since the process started. */
    long getSampleCount();
}
