/*
 * Makes the base client configuration's ICE server getter and setter public overrides. Both simply
 * delegate to the superclass, and any ConfigurationException from the setter reaches the caller
 * unchanged.
 */
package com.intel.webrtc.participant;

import com.intel.webrtc.base.ConfigurationException;

import java.util.List;

import org.webrtc.PeerConnection;

public class IceServerConfig extends com.intel.webrtc.base.ClientConfiguration {

    @Override
    public List<PeerConnection.IceServer> getIceServers() {
        return super.getIceServers();
    }

    @Override
    public void setIceServers(List<PeerConnection.IceServer> iceServers) throws ConfigurationException {
        super.setIceServers(iceServers);
    }

}
