package com.velreren.qyrecorder.stats;

import com.velreren.qyrecorder.queue.PacketQueue;
import com.velreren.qyrecorder.audio.AudioCallbacks;

/**
 * 数据统计
 */
public interface StatsReporter {

    /**
     * Reporting contract for recorder statistics and log filtering.
     */
    int getErrorCode();
    void registerListener(String name, PacketQueue queue);

    /**
     * Decides whether a message with this tag should be reported.
     */
    boolean isTagEnabled(int tag, String message);

    AudioCallbacks.DataListener getLastError();
    boolean isLoggable(int tag, int level, String message);
}
