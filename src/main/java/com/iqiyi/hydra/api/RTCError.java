package com.iqiyi.hydra.api;

/**
 * Error Code convention in Hydra implementation.
 *
 */
public class RTCError {
    /**
     * The error code constants below are plain strings meant for display or matching. Callers
     * compare them by value.
     */
    protected static final String RTC_Error = "rtc_error";

    /*
     Types of error in RTC:

     room error - rtc error while setting up a room
     network error - rtc error due to network issues
     peer error - rtc error while setting up or keeping the peer connection
     other error - rtc error that does not belong to any of the above categories.
    */
    public static final String RTC_ROOM_SETUP_ERROR_CODE = "ROOM SETUP ERROR";
    /**
     * Used when setup fails because of network issues, not because of room or peer setup.
     */
    public static final String RTC_NETWORK_ERROR_CODE = "NETWORK ERROR";
    public static final String RTC_PEER_SETUP_ERROR_CODE = "PEER SETUP ERROR";
    public static final String RTC_PEER_CONNECTION_ERROR_CODE = "PEER CONNECTION ERROR";
    public static final String RTC_OTHER_ERROR_CODE = "OTHER ERROR";

    /**
     * These failure messages are visible only inside the package and describe specific room-setup
     * steps.
     */
    protected static final String RTC_JOINROOM_FAIL = "fail to join room";
    protected static final String RTC_ROOM_FAIL = "fail to create room";
    protected static final String RTC_TOKEN_FAIL = "fail to create token";

    /**
     * Event names for wireless, statistics and network-change reporting, kept apart from the error
     * codes.
     */
    protected static final String RTC_ROOM_Wireless = "rtc_room_wireless";
    protected static final String RTC_ROOM_STAT = "rtc_room_statistics";
    protected static final String RTC_NETWORK_CHANGE = "rtc_network_change";

}
