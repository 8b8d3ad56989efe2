// Stand-in for the RTMP muxer of a native rtmp-client fork, which no registry serves: it takes the
// stream as a server would (an rtmp:// URL with a host is accepted, anything else is refused) and
// counts the audio and video frames and bytes it receives.
package net.butterflytv.rtmp_client;

import android.os.SystemClock;

public class RTMPMuxer {
    private static volatile RTMPMuxer current;

    public volatile String url;
    public volatile int audioFrames, videoFrames;
    public volatile long bytes;
    private volatile boolean connected;
    private int sampleRate;
    private long openedMs;

    /** The muxer of the last open session, as a server would see it. */
    public static RTMPMuxer current() {
        return current;
    }

    /**
     * The timeout is ignored, since no connection is made, so open never waits.
     */
    public int open(String url, int timeout) {
        if (url == null || !url.startsWith("rtmp://") || url.length() <= "rtmp://".length()
                || url.charAt("rtmp://".length()) == '/') {
            return -1;
        }
        this.url = url;
        audioFrames = videoFrames = 0;
        bytes = 0;
        openedMs = SystemClock.elapsedRealtime();
        connected = true;
        current = this;
        return 0;
    }

    /** Audio parameters and the media info JSON of the stream. */
    public int a(int sampleRate, int channels, int bitrate, String mediaInfo) {
        if (!connected || sampleRate <= 0 || channels <= 0) return -1;
        this.sampleRate = sampleRate;
        return 0;
    }

    /** Native log on (1) or off (-1); the stand-in writes no log. */
    public static void a(int level) {
    }

    /** Buffer state of the current session: nothing is held back, every frame is taken at once. */
    public static RtmpInformation a() {
        RTMPMuxer m = current;
        long kbit = 0;
        if (m != null) {
            long ms = Math.max(1, SystemClock.elapsedRealtime() - m.openedMs);
            kbit = m.bytes * 8 * 1000 / ms / 1024;
        }
        return new RtmpInformation(0, 0, 0, kbit + " K/S");
    }

    public int isConnected() {
        return connected ? 1 : 0;
    }

    public int writeAudio(byte[] data, int offset, int length, int timestamp) {
        if (!connected || sampleRate == 0) return -1;
        audioFrames++;
        bytes += length;
        return 0;
    }

    /**
     * Frames are only counted and go nowhere; the native muxer writes them to the RTMP server.
     */
    public int writeVideo(byte[] data, int offset, int length, int timestamp) {
        if (!connected) return -1;
        videoFrames++;
        bytes += length;
        return 0;
    }

    public int close() {
        connected = false;
        return 0;
    }
}
