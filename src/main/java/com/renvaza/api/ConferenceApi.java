package com.renvaza.api;

import com.renvaza.c.SessionInfo;

/**
 * The application's conference server calls that the SDK uses for a peer call (set through
 * RtcConfig.setApi): start a call session, with or without caller and callee ids, and cancel it.
 */
public interface ConferenceApi {
    void startCall(String targetId, boolean equal, String pushTo, ConferenceCallback<SessionInfo> callback);

    void startCall(String targetId, String callerId, String calleeId, boolean equal, String pushTo, ConferenceCallback<SessionInfo> callback);

    /**
     * Cancelling returns no payload, hence the Void callback.
     */
    void cancelCall(String msId, ConferenceCallback<Void> callback);
}
