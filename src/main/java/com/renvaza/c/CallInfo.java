/*
 * Carries identity and session details of a call as public fields, each paired with a setter that
 * only assigns, with no checks. A field may therefore be written directly or through its setter,
 * and it stays null or false until one of them runs.
 */
package com.renvaza.c;

public class CallInfo {

    public String appId;
    public boolean isHost;
    public String roomName;
    public boolean isRecording;
    public String userId;
    public String deviceId;
    public String sessionId;
    public String token;
    public String region;
    public String callType;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * setHost and setRecording write the isHost and isRecording fields.
     */
    public void setHost(boolean host) {
        isHost = host;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }
}
