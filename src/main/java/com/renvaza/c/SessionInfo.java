package com.renvaza.c;

/**
 * A call session the conference server started: its id and type.
 */
public class SessionInfo {
    private String sessionId;
    private int sessionType;

    /**
     * Values are stored as given; neither the id nor the type is validated here.
     */
    public SessionInfo(String sessionId, int sessionType) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getSessionType() {
        return sessionType;
    }
}
