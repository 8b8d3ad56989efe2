/*
 * Holds the latest send, receive and connection statistics for one media type as strings, seeded
 * with "-1" counters, a default codec and local candidate types. Each of the three update methods
 * replaces one group of fields and marks the info as non-empty. MediaQosEntity reads that flag to
 * decide whether to report any QoS values.
 */
package com.iqiyi.hydra.pingback;

/**
 * 音视频数据实体
 */

public class MediaQosInfo {
    /**
     * 媒体类型，1为音频，0为视频
     */
    public String mediaType;

    /**
     * 发送字节数
     */
    public String sendBytes;

    /**
     * 发送包个数
     */
    public String sendPacket;

    /**
     * 发送丢包数量
     */
    public String sendPacketLost;
    /**
     * 发送丢序列号数量
     */
    public String sendNacks;

    /**
     * 发送编码方式
     */
    public String sendCodec;

    /**
     * 接收字节数
     */
    public String recvBytes;

    /**
     * 接收包个数
     */
    public String recvPacket;

    /**
     * 接收段丢包数量
     */
    public String recvPacketLost;
    /**
     * 接收端丢序列号数量
     */
    public String recvNacks;

    /**
     * 接收端编码方式
     */
    public String recvCodec;

    /**
     * 本地连接类型，local、stun、relay、prflx
     */
    public String localCandType;

    /**
     * 远端连接类型，local、stun、relay、prflx
     */
    public String remoteCandType;

    /**
     * True from construction until any update method runs; setDefaultParams does not reset it.
     */
    private boolean isEmpty;

    /**
     * 音频丢序列号收发都记为0
     */
    public static String AUDIO_NO_NACKS = "0";

    /**
     * 构造函数
     *
     * @param mediaType 1为音频，0为视频
     */
    public MediaQosInfo(String mediaType) {
        this.mediaType = mediaType;
        setDefaultParams(this.mediaType);
        this.isEmpty = true;
    }

    /**
     * 初始化默认参数
     */
    public void setDefaultParams(String mediaType) {
        this.sendBytes = "-1";
        this.sendPacket = "-1";
        this.sendPacketLost = "-1";
        this.sendNacks = "-1";
        // Media type "1" defaults to opus and anything else to H264; MediaQosEntity encodes both
        // as "1".
        this.sendCodec = mediaType.equals("1") ? "opus" : "H264";

        this.recvBytes = "-1";
        this.recvPacket = "-1";
        this.recvPacketLost = "-1";
        this.recvNacks = "-1";
        this.recvCodec = mediaType.equals("1") ? "opus" : "H264";

        // Local is the default for both ends, so an info with no connection update reports
        // candidate code "0".
        this.localCandType = "local";
        this.remoteCandType = "local";
    }

    /**
     * 更新发送端数据信息
     *
     * @param sendBytes      发送字节数
     * @param sendPacket     发送包数量
     * @param sendPacketLost 发送丢包数量
     * @param sendNacks      发送丢序列号数量
     * @param sendCodec      发送编码方式
     */
    public void updateMediaQosSendInfo(String sendBytes, String sendPacket, String sendPacketLost, String sendNacks, String sendCodec) {
        this.sendBytes = sendBytes;
        this.sendPacket = sendPacket;
        this.sendPacketLost = sendPacketLost;
        this.sendNacks = sendNacks;
        this.sendCodec = sendCodec;
        // Any single update clears the empty flag. An info with only send data therefore still
        // reports, with "-1" for the receive values whose counters stay at their defaults.
        this.isEmpty = false;
    }

    /**
     * 更新接收端数据信息
     *
     * @param recvBytes      接收字节数
     * @param recvPacket     接收包数量
     * @param recvPacketLost 接收丢包数量
     * @param recvNacks      接收丢序列号数量
     * @param recvCodec      接收编码方式
     */
    public void updateMediaQosRecvInfo(String recvBytes, String recvPacket, String recvPacketLost, String recvNacks, String recvCodec) {
        this.recvBytes = recvBytes;
        this.recvPacket = recvPacket;
        this.recvPacketLost = recvPacketLost;
        this.recvNacks = recvNacks;
        this.recvCodec = recvCodec;
        this.isEmpty = false;
    }

    /**
     * 更新连接信息
     *
     * @param localCandType  连接本地类型
     * @param remoteCandType 连接远端类型
     */
    public void updateMediaQosConnInfo(String localCandType, String remoteCandType) {

        this.localCandType = localCandType;
        this.remoteCandType = remoteCandType;

        this.isEmpty = false;
    }


    public boolean isEmpty() {
        return isEmpty;
    }
}
