/*
 * Collects media statistics during a group call and sends the end-of-call reports when asked.
 * updateMediaDatas is called with uplink and downlink ConnectionStats and keeps only the latest
 * counters in one audio and an optional video MediaQosInfo. setExtraOptions must run before
 * doGroupPingBack. doGroupPingBack sends a connection report built from those flags and timestamps
 * and then, for connected calls only, one QoS report for audio and one for video when video is
 * used.
 */
package com.iqiyi.hydra.pingback;

import android.content.Context;

import com.intel.webrtc.base.ConnectionStats;
import com.iqiyi.hydra.utils.PingBackUtils;
import com.iqiyi.hydra.utils.SdkUtils;

import java.util.List;

import org.bradarex.apprtc.util.LogUtil;

public class GroupPingBack {

    private String TAG = "VideoConf";

    private Context context;

    /**
     * Decides both the connection result and whether QoS reports are sent; false until
     * setExtraOptions sets it.
     */
    private boolean hasCallConnected;
    private boolean useVideo;

    /**
     * 网络
     */
    private String net;

    /**
     * 通话开始时间
     */
    private long callStartedTimesMs;

    /**
     * 会议开始时间
     */
    private long callingStartedTimesMs;

    /**
     * 会议时长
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
     * @param context  上下文
     * @param useVideo 是否视频
     */
    public GroupPingBack(Context context, boolean useVideo) {
        this.context = context;
        this.useVideo = useVideo;

        this.audioQosInfo = new MediaQosInfo("1");
        // Video stats are kept only when the call uses video; the update methods check for null,
        // so an audio-only call ignores video tracks.
        if (useVideo) {
            this.videoQosInfo = new MediaQosInfo("0");
        } else {
            this.videoQosInfo = null;
        }
    }

    public void setExtraOptions(boolean hasCallConnected, int netType, long callStartedTimesMs, long callingStartedTimesMs) {
        this.hasCallConnected = hasCallConnected;
        // Only netType 2 is reported as mobile; every other value, including unknown ones, is
        // reported as wifi.
        this.net = netType == 2 ? "mobile" : "wifi";
        this.callStartedTimesMs = callStartedTimesMs;
        this.callingStartedTimesMs = callingStartedTimesMs;
    }

    public void doGroupPingBack() {
        sendSignalPingBack();

        sendConnPingBack();

        sendQosPingBack();
    }

    private void sendSignalPingBack() {
    }


    private void sendConnPingBack() {

        String connectResult;
        if (hasCallConnected) {
            connectResult = "0";
        } else {
            connectResult = "-1";
        }
        // Connection time is the gap between the two timestamps. For example, a call started at
        // 1000 ms that began talking at 3500 ms reports "2500"; if setExtraOptions was never
        // called, both are 0 and the result is "0".
        String connectTimes = callingStartedTimesMs - callStartedTimesMs + "";

        //构建ice过程上报实体
        ConnectionEntity connectionEntity = new ConnectionEntity(SdkUtils.getSdkOptions(context), "group", net, connectResult, connectTimes);

        //上报
        PingBackUtils.getInstance().doPingBack(connectionEntity);
    }

    private void sendQosPingBack() {
        //通话不成功不上报结果
        if (!hasCallConnected) {
            LogUtil.LogD(TAG, "call not connected, needn't data pingback.");
            return;
        }

        // Counts from when talking began to now, truncated to whole seconds. A call under one
        // second gives 0, which makes MediaQosEntity report -1 for bitrate and rates.
        callDurationTimeS = (System.currentTimeMillis() - callingStartedTimesMs) / 1000;
        //构建数据过程上报实体
        MediaQosEntity audioQosEntity = new MediaQosEntity(SdkUtils.getSdkOptions(context), audioQosInfo, "group", net, callDurationTimeS);
        //上报
        PingBackUtils.getInstance().doPingBack(audioQosEntity);

        // Uses the flag rather than a null check; with video on, videoQosInfo was created in the
        // constructor.
        if (useVideo) {
            //构建数据过程上报实体
            MediaQosEntity videoQosEntity = new MediaQosEntity(SdkUtils.getSdkOptions(context), videoQosInfo, "group", net, callDurationTimeS);
            //上报
            PingBackUtils.getInstance().doPingBack(videoQosEntity);
        }

    }


    /**
     * Each call overwrites the stored counters with the values in these snapshots rather than
     * adding to them, so the last call before doGroupPingBack decides what is reported. Sender
     * tracks and ICE candidate types come only from the uplink stats and receiver tracks only from
     * the downlink; other track kinds are ignored.
     */
    public void updateMediaDatas(ConnectionStats upConnStats, ConnectionStats downConnStats) {

        List<ConnectionStats.MediaTrackStats> upTrackStatsList = upConnStats.mediaTracksStatsList;
        for (ConnectionStats.MediaTrackStats mediaTrackStats : upTrackStatsList) {
            if (mediaTrackStats instanceof ConnectionStats.VideoSenderMediaTrackStats) {
                ConnectionStats.VideoSenderMediaTrackStats videoSenderMediaTrackStats = (ConnectionStats.VideoSenderMediaTrackStats) mediaTrackStats;
                updateVideoSenderInfo(videoSenderMediaTrackStats);
            } else if (mediaTrackStats instanceof ConnectionStats.AudioSenderMediaTrackStats) {
                ConnectionStats.AudioSenderMediaTrackStats audioSenderMediaTrackStats = (ConnectionStats.AudioSenderMediaTrackStats) mediaTrackStats;
                updateAudioSenderInfo(audioSenderMediaTrackStats);
            }
        }
        // Candidate types are taken from the uplink connection alone and written into both the
        // audio and the video info.
        ConnectionStats.ICEStats iceStats = upConnStats.iceStats;
        updateConnectInfo(iceStats);


        for (ConnectionStats.MediaTrackStats mediaTrackStats : downConnStats.mediaTracksStatsList) {
            if (mediaTrackStats instanceof ConnectionStats.VideoReceiverMediaTrackStats) {
                ConnectionStats.VideoReceiverMediaTrackStats videoReceiverMediaTrackStats = (ConnectionStats.VideoReceiverMediaTrackStats) mediaTrackStats;
                updateVideoReceiverInfo(videoReceiverMediaTrackStats);
            } else if (mediaTrackStats instanceof ConnectionStats.AudioReceiverMediaTrackStats) {
                ConnectionStats.AudioReceiverMediaTrackStats audioReceiverMediaTrackStats = (ConnectionStats.AudioReceiverMediaTrackStats) mediaTrackStats;
                updateAudioReceiverInfo(audioReceiverMediaTrackStats);
            }
        }
    }

    private void updateVideoSenderInfo(ConnectionStats.VideoSenderMediaTrackStats videoStats) {
        if (videoQosInfo != null) {
            // Counters are turned into decimal strings because MediaQosInfo stores text and
            // MediaQosEntity parses them back with Integer.valueOf.
            videoQosInfo.updateMediaQosSendInfo(Long.toString(videoStats.bytesSent), Long.toString(videoStats.packetsSent), Long.toString(videoStats.packetsLost),
                    Long.toString(videoStats.naksReceived), videoStats.codecName);
        }
    }

    private void updateAudioSenderInfo(ConnectionStats.AudioSenderMediaTrackStats audioStats) {
        // Audio always records the AUDIO_NO_NACKS value, "0", for NACKs, which gives a NACK rate
        // of 0.000 when the other send counters are valid.
        audioQosInfo.updateMediaQosSendInfo(Long.toString(audioStats.bytesSent), Long.toString(audioStats.packetsSent), Long.toString(audioStats.packetsLost),
                MediaQosInfo.AUDIO_NO_NACKS, audioStats.codecName);
    }

    private void updateVideoReceiverInfo(ConnectionStats.VideoReceiverMediaTrackStats videoStats) {
        if (videoQosInfo != null) {
            videoQosInfo.updateMediaQosRecvInfo(Long.toString(videoStats.bytesReceived), Long.toString(videoStats.packetsReceived), Long.toString(videoStats.packetsLost),
                    Long.toString(videoStats.naksSent), videoStats.codecName);
        }
    }

    private void updateAudioReceiverInfo(ConnectionStats.AudioReceiverMediaTrackStats audioStats) {
        audioQosInfo.updateMediaQosRecvInfo(Long.toString(audioStats.bytesReceived), Long.toString(audioStats.packetsReceived), Long.toString(audioStats.packetsLost),
                MediaQosInfo.AUDIO_NO_NACKS, audioStats.codecName);
    }

    private void updateConnectInfo(ConnectionStats.ICEStats iceStats) {
        String localCandType = iceStats.localCandidateType;
        String remoteCandType = iceStats.remoteCandidateType;
        audioQosInfo.updateMediaQosConnInfo(localCandType, remoteCandType);
        if (videoQosInfo != null) {
            videoQosInfo.updateMediaQosConnInfo(localCandType, remoteCandType);
        }
    }

}
