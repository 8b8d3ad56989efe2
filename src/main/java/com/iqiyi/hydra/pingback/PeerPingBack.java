/*
 * Collects WebRTC statistics during a one-to-one call and sends up to four end-of-call reports.
 * updateMediaDatas sorts StatsReport entries into send, receive and active candidate-pair data and
 * stores the latest values in one audio and an optional video MediaQosInfo. setExtraOptions
 * supplies the signalling flags, connection state, network type and timings, and must run before
 * doPeerPingBack. doPeerPingBack sends a signalling report, a connection report and QoS reports in
 * that order, each skipped when its stage was not reached.
 */
package com.iqiyi.hydra.pingback;

import android.content.Context;

import com.iqiyi.hydra.utils.PingBackUtils;
import com.iqiyi.hydra.utils.SdkUtils;

import java.util.HashMap;
import java.util.Map;

import org.bradarex.apprtc.util.LogUtil;
import org.webrtc.StatsReport;

/**
 * p2p通话上报
 */
public class PeerPingBack {

    private String TAG = "VideoConf";

    private Context context;

    //呼叫类型，true为呼出，false为呼入
    private boolean initiator;
    private boolean useVideo;
    /**
     * sip
     */
    private boolean hasLocalInvite;
    /**
     * Which flags are read depends on the role. The caller's reports use hasLocalInvite,
     * hasProceeding and hasRemoteAnswer; the callee's use hasLocalAnswer and hasAnswerAck.
     */
    private boolean hasLocalAnswer;
    private boolean hasRemoteAnswer;
    private boolean hasProceeding;
    private boolean hasAnswerAck;

    /**
     * ice
     */
    private boolean hasCallConnected;

    /**
     * 网络
     */
    private String net;

    /**
     * 连接耗时
     */
    private long iceConnectedDurationTimesMs;

    /**
     * 通话开始时间
     */
    private long callingStartedTimesMs;

    /**
     * 通话时长
     */
    private long callDurationTimeS;

    /**
     * qos音频信息
     */
    private MediaQosInfo audioQosInfo;

    /**
     * qos视频信息
     */
    private MediaQosInfo videoQosInfo;


    /**
     * 构造函数
     *
     * @param context   上下文
     * @param initiator 呼叫类型，true为呼出，false为呼入
     * @param useVideo  是否视频
     */
    public PeerPingBack(Context context, boolean initiator, boolean useVideo) {
        this.context = context;
        this.initiator = initiator;
        this.useVideo = useVideo;

        this.audioQosInfo = new MediaQosInfo("1");
        if (useVideo) {
            this.videoQosInfo = new MediaQosInfo("0");
        } else {
            this.videoQosInfo = null;
        }
    }

    public void setExtraOptions(boolean hasLocalInvite, boolean hasLocalAnswer, boolean hasRemoteAnswer, boolean hasProceeding,
                                boolean hasAnswerAck, boolean hasCallConnected, int netType, long iceConnectedDurationTimesMs, long callingStartedTimesMs) {
        this.hasLocalInvite = hasLocalInvite;
        this.hasLocalAnswer = hasLocalAnswer;
        this.hasRemoteAnswer = hasRemoteAnswer;
        this.hasProceeding = hasProceeding;
        this.hasAnswerAck = hasAnswerAck;

        this.hasCallConnected = hasCallConnected;
        // netType 2 maps to mobile and every other value maps to wifi.
        this.net = netType == 2 ? "mobile" : "wifi";
        this.iceConnectedDurationTimesMs = iceConnectedDurationTimesMs;
        this.callingStartedTimesMs = callingStartedTimesMs;
    }

    public void doPeerPingBack() {
        sendSignalPingBack();

        sendConnPingBack();

        sendQosPingBack();
    }

    /**
     * Reports the role's signalling step and its outcome. A caller that sent an invite reports act
     * invite, with res 0 once proceeding was seen and -1 otherwise. A callee that answered reports
     * answer, with res 0 once the answer was acknowledged and -1 otherwise. A role that never
     * reached its step sends nothing.
     */
    private void sendSignalPingBack() {
        String act, res;
        if (initiator) {
            if (hasLocalInvite) {
                act = "invite";
                if (!hasProceeding) {
                    res = "-1";
                } else {
                    res = "0";
                }

            } else {
                LogUtil.LogD(TAG, "caller not do invite, needn't sip pingback.");
                return;
            }
        } else {
            if (hasLocalAnswer) {
                act = "answer";
                if (!hasAnswerAck) {
                    res = "-1";
                } else {
                    res = "0";
                }
            } else {
                LogUtil.LogD(TAG, "callee not do answer, needn't sip pingback.");
                return;
            }
        }
        //构建sip过程上报实体
        SignalEntity sipEntity = new SignalEntity(SdkUtils.getSdkOptions(context), net, res, act);

        //上报
        PingBackUtils.getInstance().doPingBack(sipEntity);
    }


    /**
     * Sends the connection report only once the signalling exchange got an answer: the caller
     * needs the remote answer, the callee its own answer. The result is 0 when connected and -1
     * otherwise.
     */
    private void sendConnPingBack() {
        if (initiator) {
            //没有远端answer
            if (!hasRemoteAnswer) {
                LogUtil.LogD(TAG, "sip call not connected, needn't ice pingback.");
                return;
            }
        } else {
            //没有本地answer
            if (!hasLocalAnswer) {
                LogUtil.LogD(TAG, "sip call not connected, needn't ice pingback.");
                return;
            }
        }

        String connectResult;
        if (hasCallConnected) {
            connectResult = "0";
        } else {
            connectResult = "-1";
        }
        // Unlike the group call, the elapsed time is passed in directly rather than computed from
        // two timestamps.
        String connectTimes = iceConnectedDurationTimesMs + "";

        //构建ice过程上报实体
        ConnectionEntity connectionEntity = new ConnectionEntity(SdkUtils.getSdkOptions(context), "peer", net, connectResult, connectTimes);

        //上报
        PingBackUtils.getInstance().doPingBack(connectionEntity);
    }

    private void sendQosPingBack() {
        //通话不成功不上报结果
        if (!hasCallConnected) {
            LogUtil.LogD(TAG, "call not connected, needn't data pingback.");
            return;
        }

        // Whole seconds since talking began. Under one second gives 0, and MediaQosEntity then
        // reports -1 for every bitrate and rate.
        callDurationTimeS = (System.currentTimeMillis() - callingStartedTimesMs) / 1000;
        //构建数据过程上报实体
        MediaQosEntity audioQosEntity = new MediaQosEntity(SdkUtils.getSdkOptions(context), audioQosInfo, "peer", net, callDurationTimeS);
        //上报
        PingBackUtils.getInstance().doPingBack(audioQosEntity);

        if (useVideo) {
            //构建数据过程上报实体
            MediaQosEntity videoQosEntity = new MediaQosEntity(SdkUtils.getSdkOptions(context), videoQosInfo, "peer", net, callDurationTimeS);
            //上报
            PingBackUtils.getInstance().doPingBack(videoQosEntity);
        }
    }

    /**
     * Flattens a report's name/value list into a map; if a name repeats, the later value wins.
     */
    private Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }

        return reportMap;
    }

    /**
     * Each call overwrites the stored counters with the values in this batch, so the last batch
     * before doPeerPingBack is what gets reported. Only ssrc reports whose id contains send or
     * recv, and candidate pairs, are used; everything else is skipped.
     */
    public void updateMediaDatas(StatsReport[] reports) {
        for (StatsReport report : reports) {
            // A send report is routed by its track id: an id containing ARDAMSv0 updates video,
            // one containing ARDAMSa0 updates audio, and a missing or other id is ignored.
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                // Send statistics.
                Map<String, String> reportMap = getReportMap(report);
                String trackId = reportMap.get("googTrackId");
                if (trackId != null && trackId.contains("ARDAMSv0")) {
                    updateVideoSenderInfo(reportMap);
                } else if (trackId != null && trackId.contains("ARDAMSa0")) {
                    updateAudioSenderInfo(reportMap);
                }
            } else if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                // Receive statistics.
                Map<String, String> reportMap = getReportMap(report);
                // Check if this stat is for video track.
                String frameWidth = reportMap.get("googFrameWidthReceived");
                String trackId = reportMap.get("googTrackId");
                // Receive reports are sorted differently: a received frame width marks video
                // regardless of track id, and only then is the audio track marker checked.
                if (frameWidth != null) {
                    updateVideoReceiverInfo(reportMap);
                } else if (trackId != null && trackId.contains("ARDAMSa0")) {
                    updateAudioReceiverInfo(reportMap);
                }
            } else if (report.type.equals("googCandidatePair")) {
                Map<String, String> reportMap = getReportMap(report);
                String activeConnection = reportMap.get("googActiveConnection");
                // Only the active pair is used; inactive pairs would otherwise overwrite the
                // stored types with those of paths not in use.
                if (activeConnection != null && activeConnection.equals("true")) {
                    updateConnectInfo(reportMap);
                }
            }
        }
    }

    private void updateVideoSenderInfo(Map<String, String> videoInfos) {
        if (videoQosInfo != null) {
            // Keys missing from the report are stored as null, since Map.get returns null for
            // them.
            videoQosInfo.updateMediaQosSendInfo(videoInfos.get("bytesSent"), videoInfos.get("packetsSent"), videoInfos.get("packetsLost"),
                    videoInfos.get("googNacksReceived"), videoInfos.get("googCodecName"));
        }
    }

    private void updateAudioSenderInfo(Map<String, String> audioInfos) {
        // Audio NACKs are always recorded as AUDIO_NO_NACKS, whatever the report holds.
        audioQosInfo.updateMediaQosSendInfo(audioInfos.get("bytesSent"), audioInfos.get("packetsSent"), audioInfos.get("packetsLost"),
                MediaQosInfo.AUDIO_NO_NACKS, audioInfos.get("googCodecName"));
    }

    private void updateVideoReceiverInfo(Map<String, String> videoInfos) {
        if (videoQosInfo != null) {
            videoQosInfo.updateMediaQosRecvInfo(videoInfos.get("bytesReceived"), videoInfos.get("packetsReceived"), videoInfos.get("packetsLost"),
                    videoInfos.get("googNacksSent"), videoInfos.get("googCodecName"));
        }
    }

    private void updateAudioReceiverInfo(Map<String, String> audioInfos) {
        audioQosInfo.updateMediaQosRecvInfo(audioInfos.get("bytesReceived"), audioInfos.get("packetsReceived"), audioInfos.get("packetsLost"),
                MediaQosInfo.AUDIO_NO_NACKS, audioInfos.get("googCodecName"));
    }

    private void updateConnectInfo(Map<String, String> connInfos) {
        // The same local and remote types are written into the audio info and, when present, the
        // video info.
        String localCandType = connInfos.get("googLocalCandidateType");
        String remoteCandType = connInfos.get("googRemoteCandidateType");
        audioQosInfo.updateMediaQosConnInfo(localCandType, remoteCandType);
        if (videoQosInfo != null) {
            videoQosInfo.updateMediaQosConnInfo(localCandType, remoteCandType);
        }
    }
}
