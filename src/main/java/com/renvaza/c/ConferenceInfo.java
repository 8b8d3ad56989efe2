package com.renvaza.c;

/**
 * A conference the server knows by session id: its conference id and media type ("audio" or
 * "video").
 */
public class ConferenceInfo {
    /**
     * Both fields are set only by the constructor and never change afterwards; nothing checks them
     * for null.
     */
    private String conferenceId;
    private String mediaType;

    public ConferenceInfo(String conferenceId, String mediaType) {
        this.conferenceId = conferenceId;
        this.mediaType = mediaType;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getMediaType() {
        return mediaType;
    }
}
