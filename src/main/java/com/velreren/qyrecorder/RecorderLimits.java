/*
 * Groups two boolean-returning callbacks: one reports relay errors with an expected time, the
 * other reports event codes.
 */
package com.velreren.qyrecorder;

public interface RecorderLimits {
    public static interface ErrorListener {
        boolean onError(int relayType, int relayCode, int expectedTime, String msgInfo);
    }

    public static interface EventListener {
        boolean onEvent(int errCode, int msgCode, String msgInfo);
    }
}
