/*
 * Name and track id of a track, set only within this package; only the id is readable publicly.
 */
package com.intel.webrtc.participant;

public class TrackInfo {

    private String name;
    private String trackId;

    TrackInfo() {}

    public String getTrackId() {
        return trackId;
    }

    void setName(String name) {
        this.name = name;
    }

    void setTrackId(String trackId) {
        this.trackId = trackId;
    }
}
