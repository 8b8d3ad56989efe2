package com.renvaza.sip.message;

/**
 * @Description: sip消息类型
 */

public enum MessageType {

    /** 群聊消息*/
    MSG_GROUP_CHAT,

    /** http over udp消息*/
    MSG_HTTP_OVER_UDP,

    /** 通用消息*/
    MSG_GENERAL,

    /** 其他消息*/
    MSG_OTHERS
}
