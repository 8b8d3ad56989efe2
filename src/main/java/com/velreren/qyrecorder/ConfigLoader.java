/*
 * Lazily creates one shared Streamer on first request and hands it out as a RecorderConfig; both
 * accessors return that same instance.
 */
package com.velreren.qyrecorder;

import com.velreren.qyrecorder.stats.RecorderConfig;
import com.velreren.qyrecorder.stats.Streamer;

public class ConfigLoader {
    private static Streamer engine;
    public synchronized static RecorderConfig getEngine() {
        if ( ConfigLoader.engine == null  ) {
            ConfigLoader.engine = new Streamer();
        }
        return ConfigLoader.engine;
    }

    public static RecorderConfig getInstance() {
        return getEngine();
    }
}
