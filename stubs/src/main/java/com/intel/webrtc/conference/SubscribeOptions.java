// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.conference;

import com.intel.webrtc.base.MediaCodec;

public class SubscribeOptions {
    MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    int width;
    int height;

    public void setVideoCodec(MediaCodec.VideoCodec codec) {
        videoCodec = codec;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
