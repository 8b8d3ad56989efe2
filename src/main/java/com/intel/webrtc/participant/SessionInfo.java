package com.intel.webrtc.participant;

/**
 * Information of the current session.
 */
public class SessionInfo {

    /**
     * User id of the local participant.
     */
    private String userId = null;

    /**
     * Room token.
     */
    private String roomToken = null;

    /**
     * Package-private constructor. Both fields stay null until code in this package sets them.
     */
    SessionInfo() {}

    /**
     * Get the user id of the local participant.
     * @return User id in string.
     */
    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }


    /**
     * Get the room token.
     * @return String for room token.
     */
    public String getRoomToken() {
        return roomToken;
    }

    void setRoomToken(String roomToken) {
        this.roomToken = roomToken;
    }


}
