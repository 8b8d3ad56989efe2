/*
 * Holds the settings for one call as public mutable fields that callers fill in directly: server
 * and room, views, codec and capture choices, video size, frame rate and bitrate limits, audio and
 * routing flags, and peer identities. Fields without an initializer keep Java defaults, so width,
 * fps, every bitrate and similar ints are 0 and such booleans are false until set.
 */
package com.renvaza.api;

import android.widget.FrameLayout;

import com.renvaza.c.AudioRoute;

import org.webrtc.EglBase;

public class CallConfig {
    public String serverUrl;
    public String roomId;
    public String displayName = "";
    public EglBase.Context eglContext = null;
    public FrameLayout localView;
    public FrameLayout remoteView;
    public VideoCodec codec = VideoCodec.DEFAULT;
    public int width;
    public int height;
    public int fps;
    public int bitrate;
    public int minBitrate;
    public int maxBitrate;
    public int startBitrate;
    public boolean hasAudio;
    public boolean videoEnabled = true;
    public boolean echoCancel = true;
    public boolean muted = false;
    public boolean speakerOn = false;
    public boolean autoStart = false;
    public boolean autoReconnect = true;
    public boolean screenShare = false;
    public boolean hardwareAcceleration = true;
    public boolean debug = false;
    public boolean recording = false;
    public CaptureType captureMode = CaptureType.CAMERA_CAPTURE;
    public AudioRoute audioRoute = AudioRoute.SPEAKER_PHONE;
    public int localVolume = 100;
    public int remoteVolume = 100;
    public int retryCount = 0;
    public boolean isInitiator;
    public boolean qijuMode;
    public boolean useVideo;
    public boolean shareScreen;
    public boolean canTransfer;
    public boolean needSplitSdp;
    public String selfId;
    public String remoteId;
    public int roomType;
    private int[] supportedFormats = null;

    /**
     * Returns the field's array reference itself, which is null unless assigned.
     */
    public int[] getSupportedFormats() {
        return supportedFormats;
    }
}
