// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.conference;

import com.intel.webrtc.base.MediaCodec;

public class PublishOptions {
    int maxVideoBandwidth;
    int maxAudioBandwidth;
    MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;

    public void setMaximumVideoBandwidth(int bandwidth) {
        maxVideoBandwidth = bandwidth;
    }

    public void setMaximumAudioBandwidth(int bandwidth) {
        maxAudioBandwidth = bandwidth;
    }

    public void setVideoCodec(MediaCodec.VideoCodec codec) {
        videoCodec = codec;
    }
}
