// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.base;

public class RemoteStream extends Stream {
    private String remoteUserId;

    public RemoteStream(String id, boolean hasVideo, boolean hasAudio) {
        this.id = id;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    public String getRemoteUserId() {
        return remoteUserId;
    }

    public void setRemoteUserId(String remoteUserId) {
        this.remoteUserId = remoteUserId;
    }
}
