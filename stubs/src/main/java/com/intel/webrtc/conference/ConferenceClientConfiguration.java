// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.conference;

import com.intel.webrtc.base.WoogeenException;

import org.webrtc.PeerConnection;

import java.util.List;

public class ConferenceClientConfiguration {
    List<PeerConnection.IceServer> iceServers;

    public void setIceServers(List<PeerConnection.IceServer> iceServers) throws WoogeenException {
        if (iceServers == null) {
            throw new WoogeenException("no ice servers");
        }
        this.iceServers = iceServers;
    }
}
