// Stand-in for Google's WebRTC MediaCodecVideoEncoder (org.webrtc), which no registry serves as a
// JVM library: keeps the hardware-encoder switches the app sets (-1 = device default).
package org.webrtc;

public class MediaCodecVideoEncoder {
    private static int hwH264 = -1;
    private static int hwVP8 = -1;

    public static void setEnableHwH264(int enable) {
        hwH264 = enable;
    }

    public static void setEnableHwVP8(int enable) {
        hwVP8 = enable;
    }

}
