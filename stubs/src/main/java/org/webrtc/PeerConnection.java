// Stand-in for Google's WebRTC PeerConnection (org.webrtc), which no registry serves as a JVM
// library: only the ICE server description the group call configures.
package org.webrtc;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }
}
