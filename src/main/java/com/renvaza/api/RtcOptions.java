/*
 * Mutable set of parameters for one conference, filled by callers writing the public fields
 * directly. The fields carry room and user identity, render containers, audio and video flags,
 * bitrate and resolution settings, per-view priorities and the capture source. Defaults come only
 * from the field initializers, so ints without one, such as bitrate, width, height and fps, stay 0
 * unless set.
 */
package com.renvaza.api;

import android.net.Uri;
import android.widget.FrameLayout;

import com.renvaza.c.AudioRoute;
import com.intel.webrtc.base.a_2;

import org.webrtc.EglBase;

/**
 * 描述：会议参数
 */
public class RtcOptions {
    public String deviceToken;
    public String roomId;
    public String userId;
    public String token;
    public String displayName;
    public String serverUrl;
    public String streamLabel;
    public FrameLayout localContainer;
    public FrameLayout forwardContainer;
    public FrameLayout screenContainer;
    public FrameLayout mixedContainer;

    // Flags.
    public boolean audioEnabled;
    public boolean videoEnabled;
    public boolean localVideoEnabled;
    public boolean useHardware = true;
    @Deprecated
    public boolean deprecatedFlag = false;
    public boolean forwardAudio = true;
    public boolean mixedAudio = true;
    public boolean screenAudio = false;
    public boolean recordEnabled = true;
    public boolean autoReconnect = false;
    public boolean stats = false;
    public boolean debugEnabled = true;
    public boolean echoCancel = true;
    public boolean localMute = false;
    public boolean forwardMute = false;
    public boolean mixedMute = false;

    // Quality options
    public int bitrate;
    public int minBitrate;
    public int maxBitrate;
    public int screenFps;
    public int width;
    public int height;
    public int fps;
    public int logDelay = 0;

    public EglBase.Context eglContext = null;

    public VideoCodec codec = VideoCodec.DEFAULT;
    public int priorityLocal = 100;
    public int priorityForward = 100;
    /**
     * The mixed view starts at 101, one above the 100 used for the local, forward and screen
     * views.
     */
    public int priorityMixed = 101;
    public int priorityScreen = 100;
    public long interval = 1000;

    public SensitivityLevel sensitivity = SensitivityLevel.NORMAL;

    /**
     * Uses the same -1 default as RtcConfig's camera index.
     */
    public int cameraIndex = -1;
    public int logLevel = 0;
    /**
     * There is no setter or initializer, so getAudioSizes returns null here. When the field is
     * set, the array itself is returned, not a copy.
     */
    private int[] audioSizes = null;

    public boolean screenShare = false;
    public boolean useSoftwareCodec = true;
    public boolean customCapture = false;
    public boolean frameDebug = false;
    public Uri localImageUri = null;
    public Uri forwardImageUri = null;
    public Uri screenImageUri = null;
    public CaptureType captureType = CaptureType.CAMERA_CAPTURE;
    public AudioRoute audioRoute = AudioRoute.SPEAKER_PHONE;
    public MediaStreamInfo streamInfo = null;
    public a_2 customCapturer = null;


    public int[] getAudioSizes() {
        return audioSizes;
    }
}
