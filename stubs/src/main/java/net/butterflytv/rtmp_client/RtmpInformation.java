// Stand-in for the buffer report of the native rtmp-client fork, which no registry serves.
package net.butterflytv.rtmp_client;

public class RtmpInformation {
    private final int videoFrames, delayMs, audioFrames;
    private final String bitrate;

    RtmpInformation(int videoFrames, int delayMs, int audioFrames, String bitrate) {
        this.videoFrames = videoFrames;
        this.delayMs = delayMs;
        this.audioFrames = audioFrames;
        this.bitrate = bitrate;
    }

    /** Video frames buffered. */
    public int a() { return videoFrames; }

    /** RTMP delay in ms. */
    public int b() { return delayMs; }

    /** Audio frames buffered. */
    public int c() { return audioFrames; }

    /** Bitrate text. */
    public String f() { return bitrate; }
}
