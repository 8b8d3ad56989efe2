/*
 * Options for creating a stream, defaulting to VP8 video, PCMU audio, audio and video enabled, no
 * label, 0 width and height, and an empty media id.
 */
package com.intel.webrtc.participant;

import com.intel.webrtc.base.MediaCodec;

/**
 * Options for creating Stream.
 */
public class StreamOptions {

    private String label = null;
    private int width = 0;
    private int height = 0;
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    private MediaCodec.AudioCodec audioCodec = MediaCodec.AudioCodec.PCMU;
    /**
     * These flags are package-private, so code in this package reads and sets them directly.
     */
    boolean hasAudio = true;
    boolean hasVideo = true;
    private String mediaId = "";

    public String getLabel() { return label; }

    public void setMediaId(String id) {
        mediaId = id;
    }

    public String getMediaId() {
        return mediaId;
    }
}
