/*
 * Per-publish options: video and audio codecs, both null until set, and an enabled flag that
 * defaults to true.
 */
package com.intel.webrtc.participant;

import com.intel.webrtc.base.BaseOptions;
import com.renvaza.core.log.Logger2;
import com.intel.webrtc.base.MediaCodec;

public class PublishOptions extends BaseOptions {

    private MediaCodec.VideoCodec videoCodec = null;
    private MediaCodec.AudioCodec audioCodec = null;
    private boolean enabled = true;

    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        // A null argument is logged and ignored, so once a codec is set, this setter cannot clear
        // it back to null.
        if (videoCodec == null) {
            Logger2.logWarn("WooGeen-ConferencePublishOptions", "Cannot set video codec to null.");
            return;
        }
        this.videoCodec = videoCodec;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return  enabled; }

    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public MediaCodec.AudioCodec getAudioCodec() {
        return audioCodec;
    }
}
