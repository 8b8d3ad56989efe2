/*
 * Holds shared compile-time constants for the SDK: intent extra keys, call action and message
 * codes, layout boxes for the local and remote views, pingback and service endpoints, and default
 * media settings. Nothing here is computed at run time. Every field is static final and set from a
 * constant expression, so Java copies its value into each class that reads it. Changing a value
 * therefore means rebuilding those callers as well.
 */
package com.iqiyi.hydra.utils;

public class Cons {

    public static final String EXTRA_LOCAL_USERNAME = "com.iqiyi.multimedia.sdk.hydra.EXTRA_LOCAL_USERNAME";

    public static final String EXTRA_ROOM_ID = "com.iqiyi.multimedia.sdk.hydra.EXTRA_ROOM_ID";




    /**
     * Call action codes run from 0 to 3, with one distinct value per action, so a receiver can
     * switch on them.
     */
    public static final int START_CALL = 0;

    public static final int CANCEL_CALL = 1;

    public static final int REJECT_CALL = 2;

    public static final int HUNGUP_CALL = 3;

    /**
     * -1 marks an unknown mic volume scale, the same sentinel HW_SUPPORT_UNKNOWN uses below.
     */
    public static final int MIC_VOLUMN_SCALE_UNKNOW = -1;

    public static final String PR_USERNAME = "username";

    public static final String PR_PEERNAME = "peername";

    /**
     * Most extra keys share one prefix. EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED uses a different
     * prefix, so any code that groups these keys by prefix would miss it.
     */
    public static final String EXTRA_CMDLINE = "org.bradarex.apprtc.CMDLINE";

    public static final String EXTRA_RUNTIME = "org.bradarex.apprtc.RUNTIME";

    public static final String EXTRA_INITIATOR = "org.bradarex.apprtc.EXTRA_INITIATOR";

    public static final String EXTRA_REV_OFFER = "org.bradarex.apprtc.EXTRA_REV_OFFER";

    public static final String EXTRA_VIDEO_CALL = "org.bradarex.apprtc.VIDEO_CALL";

    public static final String EXTRA_VIDEO_WIDTH = "org.bradarex.apprtc.VIDEO_WIDTH";

    public static final String EXTRA_VIDEO_HEIGHT = "org.bradarex.apprtc.VIDEO_HEIGHT";

    public static final String EXTRA_VIDEO_FPS = "org.bradarex.apprtc.VIDEO_FPS";

    public static final String EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED = "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER";

    public static final String EXTRA_VIDEO_BITRATE = "org.bradarex.apprtc.VIDEO_BITRATE";

    public static final String EXTRA_VIDEOCODEC = "org.bradarex.apprtc.VIDEOCODEC";

    public static final String EXTRA_HWCODEC_ENABLED = "org.bradarex.apprtc.HWCODEC";

    public static final String EXTRA_AUDIO_BITRATE = "org.bradarex.apprtc.AUDIO_BITRATE";

    public static final String EXTRA_AUDIOCODEC = "org.bradarex.apprtc.AUDIOCODEC";

    public static final String EXTRA_DISPLAY_HUD = "org.bradarex.apprtc.DISPLAY_HUD";

    public static final String EXTRA_NOAUDIOPROCESSING_ENABLED = "org.bradarex.apprtc.NOAUDIOPROCESSING";

    public static final String EXTRA_REMOTEID = "org.bradarex.apprtc.REMOTEID";

    /**
     * Message kind codes run from 101 to 104 and do not overlap the 0 to 3 call action codes
     * above.
     */
    public static final int MESSAGE_GROUPCHAT_INVITE = 101;

    /**
     * 正常通话
     */
    public static final int MESSAGE_GROUPCHAT_COMMON = 102;

    public static final int MESSAGE_SINGLECHAT = 103;

    public static final int MESSAGE_UNKNOW = 104;

    /**
     * Each layout group is X, Y, width and height. While connecting, the local view takes the same
     * 0,0,100,100 box as the remote view.
     */
    public static final int LOCAL_X_CONNECTING = 0;
    public static final int LOCAL_Y_CONNECTING = 0;
    public static final int LOCAL_WIDTH_CONNECTING = 100;
    public static final int LOCAL_HEIGHT_CONNECTING = 100;

    /**
     * Once connected, the local view shrinks to 25 by 25 at x 72, so its right edge is 72 + 25 =
     * 97.
     */
    public static final int LOCAL_X_CONNECTED = 72;
    public static final int LOCAL_Y_CONNECTED = 0;
    public static final int LOCAL_WIDTH_CONNECTED = 25;
    public static final int LOCAL_HEIGHT_CONNECTED = 25;

    /**
     * The landscape connected box is 22 wide and 28 high at 75,5. It spans x 75 to 97 and y 5 to
     * 33, with the same right edge as the portrait box.
     */
    public static final int LOCAL_X_CONNECTED_LAND = 75;
    public static final int LOCAL_Y_CONNECTED_LAND = 5;
    public static final int LOCAL_WIDTH_CONNECTED_LAND = 22;
    public static final int LOCAL_HEIGHT_CONNECTED_LAND = 28;

    public static final int REMOTE_X = 0;
    public static final int REMOTE_Y = 0;
    public static final int REMOTE_WIDTH = 100;
    public static final int REMOTE_HEIGHT = 100;

    //current pingback server
    public static final String HYDATA_PINGBACK_SERVER = "http://msg.pingback.example/v5/ypt/hydata";
    public static final String HYSIP_PINGBACK_SERVER = "http://msg.pingback.example/v5/ypt/hysip";
    public static final String HYICE_PINGBACK_SERVER = "http://msg.pingback.example/v5/ypt/hyice";

    /**
     * The QoS and log endpoints have no test counterparts here, unlike the three pingback URLs.
     */
    public static final String HYDRA_QOS_SERVER = "http://qos.pingback.example/Newhydra";
    public static final String HYDRA_LOG_SERVER = "http://qos.pingback.example/hydra";

    /**
     * dev pingback test environment
     */
    public static final String HYDATA_PINGBACK_SERVER_TEST = "http://203.0.113.20/v5/ypt/hydata";
    /**
     * PingBackUtils uses these test URLs only when its isDebug flag is true; otherwise it uses the
     * matching non-test URL above.
     */
    public static final String HYSIP_PINGBACK_SERVER_TEST = "http://203.0.113.20/v5/ypt/hysip";
    public static final String HYICE_PINGBACK_SERVER_TEST = "http://203.0.113.20/v5/ypt/hyice";

    /**
     * 视频参数默认配置
     */

    public static final int DEFAULT_VIDEO_START_BITRATE = 500;

    /**
     * The start and max video bitrates are both 500, so a call configured with these defaults
     * starts at its ceiling, well above the floor of 30.
     */
    public static final int DEFAULT_VIDEO_MIN_BITRATE = 30;

    public static final int DEFAULT_VIDEO_MAX_BITRATE = 500;

    /**
     * The QIJU_ values pair a cap of 1000 with a 1280x720 frame, against the default 500 cap for a
     * 640x480 frame.
     */
    public static final int QIJU_VIDEO_MAX_BITRATE = 1000;

    public static final int DEFAULT_AUDIO_START_BITRATE = 32;

    public static final int DEFAULT_VIDEO_WIDTH = 640;

    public static final int DEFAULT_VIDEO_HEIGHT = 480;

    public static final int QIJU_VIDEO_WIDTH = 1280;
    public static final int QIJU_VIDEO_HEIGHT = 720;

    public static final int DEFAULT_CAMERA_FPS = 15;

    /**
     * All five video codec defaults name H264, so changing one alone makes the encode and decode
     * defaults differ. Audio defaults to OPUS.
     */
    public static final String DEFAULT_VIDEO_CODEC = "H264";

    public static final String DEFAULT_ENCODER_CODEC = "H264";

    public static final String DEFAULT_DECODER_CODEC = "H264";

    public static final String DEFAULT_GROUP_ENCODER_CODEC = "H264";

    public static final String DEFAULT_GROUP_DECODER_CODEC = "H264";

    public static final String DEFAULT_AUDIO_CODEC = "OPUS";

    /**
     * 视频能力
     */
    public static final boolean DEFAULT_VIDEO_ENABLE = true;
    //无论硬件是否支持，是否启用硬件加速
    public static final boolean DEFAULT_HW_ACCELERATE = true;

    /**
     * The flag names the no-processing case, so false is the setting in which audio processing is
     * not turned off.
     */
    public static final boolean DEFAULT_NO_AUDIOPROCESS = false;

    //硬件是否支持
    public static final int HW_SUPPORT_UNKNOWN = -1;
    /**
     * These three values form a tri-state, so an unchecked -1 stays distinct from a checked 0 or
     * 1. This is kept apart from DEFAULT_HW_ACCELERATE, which applies regardless of support.
     */
    public static final int HW_SUPPORT_DISABLED = 0;
    public static final int HW_SUPPORT_ENABLED = 1;

    /**
     * The group encode size of 320x240 is smaller than the 720x720 group decode size below.
     */
    public static final int DEFAULT_GROUP_ENCODER_WIDTH = 320;

    public static final int DEFAULT_GROUP_ENCODER_HEIGHT = 240;

    public static final int DEFAULT_GROUP_DECODER_WIDTH = 720;

    public static final int DEFAULT_GROUP_DECODER_HEIGHT = 720;

    public static final int STAT_CALLBACK_PERIOD = 1000;

    public static final String StunServer = "stun:turn.service.example";

    public static final String TurnServer = "turn:turn.service.example";

    public static final String TurnClusterServer = "http://turncluster.service.example/";

    public static final String SipServerIp = "sip2.service.example";


    /**
     * RoomServerIp and TestServerIp both carry port 3001 and end with a slash, so a caller can
     * append a path directly.
     */
    public static final String RoomServerIp = "http://mcu.service.example:3001/";

    public static final String TestServerIp = "http://203.0.113.30:3001/";

    public static final String InfoServer = "http://whitenames.service.example/";

    public static final String HYDRASHAREPREFERENCE = "hydra_preference";

    public static final String VideoLogName = "VideoConf";

    public static final String SipLogName = "Sip";

    /** 是否DEBUG模式 */
    public static final boolean debug = true;

    public static final String ServiceType = "Paopao";

    public static final String HYDRA_CONFERENCE_HOST = "http://203.0.113.10";

    /**
     * Both action URLs are joined to HYDRA_CONFERENCE_HOST at compile time, so a new host changes
     * both. The host has no trailing slash, which is why each path starts with one.
     */
    public static final String GET_CONFERENCE_ID = HYDRA_CONFERENCE_HOST + "/getconferenceid.action";

    public static final String GET_SESSION_ID = HYDRA_CONFERENCE_HOST + "/getsessionid.action";
}
