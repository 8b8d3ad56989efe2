/*
 * String constants for the values placed in pingback signal and entity fields; each is a String,
 * so it can go straight into string-valued parameter maps. Several groups reuse "0" and "1", so a
 * value's meaning depends on the field that carries it.
 */
package com.iqiyi.hydra.pingback;

/**
 * 与pingback字段（signal和entity）相关的常量说明
 */
public class PingBackCons {
    // 平台（android or ios）
    public static final String PLATFORM                 = "android";

    // 网络类型
    public static final String NET_TYPE_WIFI                    = "wifi";
    public static final String NET_TYPE_MOBILE                  = "mobile";

    // 操作结果（成功 or 失败）
    public static final String RES_SUCCESS              = "0";
    public static final String RES_FAILURE              = "-1";

    // 参与各方标识（邀请方 or 被邀请方）
    public static final String SIP_PEER_INVITE          = "invite";
    public static final String SIP_PEER_ANSWER          = "answer";

    // 视频编解码器类型（VP8 or H.264）
    public static final String VIDEO_CODEC_VP8          = "0";
    public static final String VIDEO_CODEC_H264         = "1";

    // 音频编解码器类型（Opus or 其他Codec）
    public static final String AUDIO_CODEC_OPUS         = "1";
    public static final String AUDIO_CODEC_OTHER        = "0";

    // 媒体类型（视频 or 音频）
    public static final String MEDIA_VIDEO              = "0";
    public static final String MEDIA_AUDIO              = "1";

    // 聊天类型
    public static final String CHAT_TYPE_PEER           = "peer";
    public static final String CHAT_TYPE_GROUP          = "group";

    // 字段cand取值
    public static final String CAND_LOCAL               = "0";
    public static final String CAND_STUN                = "1";
    public static final String CAND_RELAY               = "2";
    public static final String CAND_PRFLX               = "3";
}
