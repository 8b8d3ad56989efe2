package com.velreren.qyrecorder;

public interface RecorderLimits {
    /**
     * Despite the names, ErrorListener declares onEvent and EventListener declares onError.
     */
    public static interface ErrorListener {
        boolean onEvent(int relayType, int relayCode, int expectedTime, String msgInfo);
    }

    public static interface EventListener {
        boolean onError(int errCode, int msgCode, String msgInfo);
    }
}
