/*
 * Turns one MediaQosInfo plus the call duration into a QoS report map for audio or video. The
 * constructor stores all inputs, then builds the map. The six device and call keys are always
 * present; codec and candidate codes and per-direction bitrate, loss rate and NACK rate are added
 * only when the info has been updated at least once. Each direction is checked on its own, and a
 * direction whose counters or duration fail the check reports "-1" for its three values.
 */
package com.iqiyi.hydra.pingback;

import com.iqiyi.hydra.utils.SdkUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 媒体数据流上报实体
 */
public class MediaQosEntity extends BaseEntity {

    //平台信息
    private String platform;

    //用户id
    private String uid;

    //客户端版本
    private String clientVersion;

    //设备型号
    private String deviceModel;

    //呼叫类型，peer、group
    private String chatType;

    //网络环境，wifi、mobile
    private String net;

    //音频和视频数据信息
    MediaQosInfo qosInfo;

    //通话时间，秒
    private long timeS;


    public MediaQosEntity(SdkUtils.SdkOptions options, MediaQosInfo info, String chatType, String net, long callDuration) {
        // Media type "1" selects the audio data type; any other value, including "0", selects
        // video.
        super(info.mediaType.equals("1") ? BaseEntity.TYPE_DATA_AUDIO : BaseEntity.TYPE_DATA_VIDEO);
        this.platform = options.platform;
        this.uid = options.uid;
        this.clientVersion = options.version;
        this.deviceModel = options.model;
        this.net = net;
        this.chatType = chatType;
        this.timeS = callDuration;
        this.qosInfo = info;
        // Built last because getMediaEntityParams reads timeS and qosInfo, both set just above.
        this.qosEntity = getMediaEntityParams();
        super.setEntityMap(qosEntity);

    }

    /**
     * Qos信息map
     */
    private Map<String, String> qosEntity;

    private Map<String, String> getMediaEntityParams() {

        Map<String, String> params = new HashMap<>();

        params.put("p1", this.platform);//platform
        params.put("u", this.uid);//user id
        params.put("v", this.clientVersion);//client version
        params.put("dev", this.deviceModel);//equipment msg
        params.put("net", this.net);//network msg
        params.put("type", this.chatType);//call type

        // An info that was never updated still holds the "-1" defaults; it gets only the six base
        // keys, with no av, codec or rate keys at all.
        if (!qosInfo.isEmpty()) {
            /***********************************************
             *
             *       上报参数
             *
             ***********************************************/
            params.put("av", qosInfo.mediaType);//audio or video
            params.put("sendc", parseCodecName(qosInfo.sendCodec));//send codec type
            params.put("recvc", parseCodecName(qosInfo.recvCodec));//recv codec type
            params.put("sendcon", parseCandType(qosInfo.localCandType));//conn type of send
            params.put("recvcon", parseCandType(qosInfo.remoteCandType));//conn type of recv
            if (this.checkSendParamsLegal(qosInfo)) {
                // Loss rate uses sent plus lost packets as the base. For example, 95 sent and 5
                // lost gives 5 * 100 / 100 = 5.000 percent; the check above keeps sendPacket above
                // 0, so the base is not zero.
                int sendTotal = Integer.valueOf(qosInfo.sendPacket) + Integer.valueOf(qosInfo.sendPacketLost);

                float sendPacketLostRate = Float.valueOf(qosInfo.sendPacketLost) * 100 / sendTotal;

                float sendNackRate = Float.valueOf(qosInfo.sendNacks) * 100 / sendTotal;

                // Bytes times 8 over whole seconds gives bits per second; for example, 1500000
                // bytes in 60 s reports 200000. The 8L keeps the product in long arithmetic.
                long sendBitRate = (Integer.valueOf(qosInfo.sendBytes) * 8L) / timeS;

                DecimalFormat df = new DecimalFormat("0.000");//格式化小数，不足的补0

                params.put("sendbr", String.valueOf(sendBitRate));//bitrate of send
                params.put("sendpl", df.format(sendPacketLostRate));//loss rate of packets in send
                params.put("sendnack", df.format(sendNackRate));//rate of nacks in send
            } else {
                params.put("sendbr", "-1");//bitrate of send
                params.put("sendpl", "-1");//loss rate of packets in send
                params.put("sendnack", "-1");//rate of nacks in send
            }

            // Same computation as the send side, using the receive counters and the NACKs sent by
            // this end.
            if (this.checkRecvParamsLegal(qosInfo)) {
                int recvTotal = Integer.valueOf(qosInfo.recvPacket) + Integer.valueOf(qosInfo.recvPacketLost);

                float recvPacketLostRate = Float.valueOf(qosInfo.recvPacketLost) * 100 / recvTotal;

                float recvNackRate = Float.valueOf(qosInfo.recvNacks) * 100 / recvTotal;

                long recvBitRate = (Integer.valueOf(qosInfo.recvBytes) * 8L) / timeS;

                DecimalFormat df = new DecimalFormat("0.000");//格式化小数，不足的补0

                params.put("recvbr", String.valueOf(recvBitRate));//bitrate of recv
                params.put("recvpl", df.format(recvPacketLostRate));//loss rate of packets in recv
                params.put("recvnack", df.format(recvNackRate));//rate of nacks in recv
            } else {
                params.put("recvbr", "-1");//bitrate of recv
                params.put("recvpl", "-1");//loss rate of packets in recv
                params.put("recvnack", "-1");//rate of nacks in recv
            }
        }
        return params;
    }

    /**
     * True only when bytes and packets are positive, losses and NACKs are zero or more, and the
     * duration is at least one second. The default "-1" values and a zero duration both fail,
     * which keeps the divisions from dividing by zero.
     */
    private boolean checkSendParamsLegal(MediaQosInfo info) {
        if (Integer.valueOf(info.sendBytes) <= 0
                || Integer.valueOf(info.sendPacket) <= 0
                || Integer.valueOf(info.sendPacketLost) < 0
                || Integer.valueOf(info.sendNacks) < 0
                || timeS <= 0) {
            return false;
        } else {
            return true;
        }
    }

    private boolean checkRecvParamsLegal(MediaQosInfo info) {
        if (Integer.valueOf(info.recvBytes) <= 0
                || Integer.valueOf(info.recvPacket) <= 0
                || Integer.valueOf(info.recvPacketLost) < 0
                || Integer.valueOf(info.recvNacks) < 0
                || timeS <= 0) {
            return false;
        } else {
            return true;
        }
    }

    private String candGetMatrixType(String send, String recv) {
        int sendType = Integer.valueOf(parseCandType(send));
        int recvType = Integer.valueOf(parseCandType(recv));

        // Packs the two candidate codes, each 0 to 3, into one number from 0 to 15. For example,
        // stun sending (1) with relay receiving (2) gives 1 * 4 + 2 = 6.
        int mType = sendType * 4 + recvType;
        return String.valueOf(mType);
    }

    /**
     * 解析连接方式
     */
    private String parseCandType(String type) {
        // Unknown types fall back to "0", the same code as local, so the two cannot be told apart
        // in the report.
        switch (type) {
            case "local":
                return "0";
            case "stun":
                return "1";
            case "relay":
                return "2";
            case "prflx":
                return "3";
            default:
                return "0";
        }
    }

    /**
     * 解析编码方式
     */
    private String parseCodecName(String codec) {
        // H264 and opus share code "1", and VP8 shares "0" with unknown codecs; the av key in the
        // same map tells which media the code belongs to.
        switch (codec) {
            case "VP8":
                return "0";
            case "H264":
                return "1";
            case "opus":
                return "1";
            default:
                return "0";
        }
    }
}
