// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.base;

import java.util.ArrayList;
import java.util.List;

public class ConnectionStats {
    public static class VideoBandwidthStats {
        public long transmitBitrate;
    }

    public static class ICEStats {
        public String localAddress;
        public String localCandidateType;
        public String remoteAddress;
        public String remoteCandidateType;
        public String transportType;
    }

    public static class MediaTrackStats {
        public String id;
        public String codecName;
    }

    public static class VideoSenderMediaTrackStats extends MediaTrackStats {
        public long bytesSent;
        public long packetsSent;
        public int frameWidthSent;
        public int frameHeightSent;
        public int frameRateSent;
        public long rtt;
    }

    public static class VideoReceiverMediaTrackStats extends MediaTrackStats {
        public long bytesReceived;
        public long packetsReceived;
        public long packetsLost;
        public int frameWidthReceived;
        public int frameHeightReceived;
        public int frameRateReceived;
        public int frameRateOutput;
        public long currentDelayMs;
    }

    public VideoBandwidthStats videoBandwidthStats = new VideoBandwidthStats();
    public List<MediaTrackStats> mediaTracksStatsList = new ArrayList<MediaTrackStats>();
    public ICEStats iceStats;
}
