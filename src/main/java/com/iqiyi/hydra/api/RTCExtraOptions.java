/*
 * Mutable bag of public fields for one call: mode and video flags, the two renderers and their
 * layouts, both peer IDs, the initiator flag and a log directory.
 */
package com.iqiyi.hydra.api;

import org.bradarex.apprtc.PercentFrameLayout;
import org.webrtc.SurfaceViewRenderer;

public class RTCExtraOptions {
    public boolean qijuMode;
    public boolean useVideo;
    public SurfaceViewRenderer localRender;
    public SurfaceViewRenderer remoteRender;
    public PercentFrameLayout localRenderLayout;
    public PercentFrameLayout remoteRenderLayout;

    public String myId;
    public String peerId;
    public boolean initiator;
    public boolean shareScreen;
    public boolean needSplitSdp;

    public String logRootdir;
    public boolean canTransfer;
}
