// Stand-in for Google's WebRTC Logging (org.webrtc), which no registry serves as a JVM library:
// the native log sink the group call registers; there is no native engine to log here.
package org.webrtc;

public class Logging {
    public static void nativeLogRegister() {
    }
}
