package com.intel.webrtc.participant;

import com.intel.webrtc.base.Logger;
import com.intel.webrtc.base.MediaCodec.VideoCodec;

/**
 * <p>SubscribeOptions defines the options used to subscribe a stream.</p>
 */
public class SubscribeOptions {
    private VideoCodec videoCodec;
    private boolean audioEnabled, videoEnabled;
    private int height, width, maxBitrate;
    private QualityLevel qualityLevel;
    /**
     * toString returns the camel-case label rather than the constant name, so BETTER_SPEED prints
     * as "BetterSpeed".
     */
    public enum QualityLevel {
        BEST_QUALITY {
            @Override
            public String toString() {
                return "BestQuality";
            }
        },
        BETTER_QUALITY {
            @Override
            public String toString() {
                return "BetterQuality";
            }
        },
        STANDARD {
            @Override
            public String toString() {
                return "Standard";
            }
        },
        BETTER_SPEED {
            @Override
            public String toString() {
                return "BetterSpeed";
            }
        },
        BEST_SPEED {
            @Override
            public String toString() {
                return "BestSpeed";
            }
        }
    }
    /**
     * Create the default configuration with VP8 video codec and audio, video enabled.
     */
    public SubscribeOptions() {
        // Width and height stay 0 until setResolution accepts a positive pair. -1 is the starting
        // bitrate, and qualityLevel starts as null.
        videoCodec = VideoCodec.VP8;
        audioEnabled = true;
        videoEnabled = true;
        height = 0;
        width = 0;
        maxBitrate = -1;
        qualityLevel = null;
    }

    /**
     * Get video frame height.
     * @return video frame height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get max video bitrate.
     * @return Max video bitrate.
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * Set max video bitrate.
     * @param bitrate max video bitrate.
     */
    public void setMaxBitrate(int bitrate) {
        maxBitrate = bitrate;
    }

    /**
     * Get video frame width.
     * @return video frame width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set video view resolution.
     * @param frameWidth   Video view width.
     * @param frameHeight  Video view height.
     */
    public void setResolution(int frameWidth, int frameHeight) {
        if (frameWidth > 0 && frameHeight > 0) {
            width  = frameWidth;
            height = frameHeight;
        }
    }

    /**
     * Select video codec.
     * @param codec  Video codec to be selected.
     */
    public void setVideoCodec(VideoCodec codec) {
        if (codec == null) {
            Logger.warn("WooGeen-SubscribeOptions", "Cannot set video codec to null.");
        } else {
            videoCodec = codec;
        }
    }

    /**
     * Set whether there is audio content in media stream.
     */
    public void setAudioEnabled(boolean isEnable) {
        audioEnabled = isEnable;
    }

    /**
     * Get whether there is audio content in stream.
     * @return  True if contains audio.
     */
    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Set whether there is video content in stream.
     */
    public void setVideoEnabled(boolean isEnable) {
        videoEnabled = isEnable;
    }

    /**
     * Get whether there is video content in stream.
     * @return  True if contains video.
     */
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Get the video codec
     */
    public VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public QualityLevel getQualityLevel() {
        return qualityLevel;
    }
}
