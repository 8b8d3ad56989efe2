/*
 * Collects WebRTC statistics for one call and, when report is called, sends up to four pingbacks
 * through PingBackSender: a signalling result, an ICE result, audio quality data and optional
 * video quality data. onStatsReports routes each stats report by type and id to one of two
 * IceReport accumulators. It matches ssrc reports against track ids that the set...TrackId methods
 * must supply first. setCallState must run before report, because every report step reads the
 * flags, times and network it stores. Each step decides independently whether to send.
 */
package com.renvaza.d;

import android.content.Context;
import android.text.TextUtils;

import com.renvaza.api.RtcConfig;
import com.renvaza.common2.DeviceHelper;
import com.renvaza.core.log.Logger2;
import com.renvaza.common2.PingBackSender;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

public class PeerStatsReporter {

    private Context context;

    private IceReport audioReport;
    private IceReport videoReport;
    private String tag = "VideoConf";
    private String pingTag = "PeerPingBack";
    private boolean isCaller;
    private boolean hasVideo;
    private long startTime;
    private long callDuration;
    private String sessionId;
    private String errorCode;
    private long callTimeMs;
    private String networkDetail;
    private boolean invited;
    private boolean answered;
    private boolean inviteResponded;
    private boolean answerResponded;
    private String networkType;
    private boolean connected;
    /**
     * connectedAt is subtracted from System.currentTimeMillis, so it must be in that same
     * millisecond time base.
     */
    private long connectedAt;
    private String sendVideoTrackId;
    private String sendAudioTrackId;
    private String recvVideoTrackId;
    private String recvAudioTrackId;
    private boolean iceConnected;
    private String userId;

    public PeerStatsReporter(Context context, boolean isCaller, boolean hasVideo) {
        this.context = context;
        this.isCaller = isCaller;
        this.hasVideo = hasVideo;
        // "1" is audio, "0" is video
        this.audioReport = new IceReport("1");
        // videoReport stays null for audio-only calls. Each video update method checks for that
        // before using it.
        this.videoReport = hasVideo ? new IceReport("0") : null;
        this.sessionId = RtcConfig.getInstance().getSessionId();
    }

    /**
     * Flattens a report's name/value pairs. If a name repeats, the last value wins.
     */
    private Map<String, String> toMap(StatsReport report) {
        Map<String, String> map = new HashMap<String, String>();
        StatsReport.Value[] values = report.values;
        for (StatsReport.Value value : values) {
            map.put(value.name, value.value);
        }
        return map;
    }

    private void updateAudioSend(Map<String, String> report) {
        String bytesSent = report.get("bytesSent");
        String packetsSent = report.get("packetsSent");
        String packetsLost = report.get("packetsLost");
        String sendCodec = report.get("googCodecName");
        // Audio has no NACK, PLI or RTT values here, so "0" is passed for them. Because "0"
        // parses, each audio send update still averages a zero RTT into audioReport and counts a
        // sample.
        this.audioReport.updateSend(bytesSent, packetsSent, packetsLost, IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE, sendCodec);
    }

    private void updateAudioRecv(Map<String, String> report){
        String bytesReceived = report.get("bytesReceived");
        String recvPackets = report.get("packetsReceived");
        String recvPacketsLost = report.get("packetsLost");
        String recvCodec = report.get("googCodecName");
        // Only the counters and codec come from the report. The frame-rate and three delay inputs
        // are "0", so the audio running means stay at 0.
        this.audioReport.updateRecv(bytesReceived, recvPackets, recvPacketsLost, IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE,
                IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE, recvCodec);
    }

    private void updateVideoSend(Map<String, String> report) {
        if(this.videoReport == null){
            return;
        }
        String bytesSent = report.get("bytesSent");
        String packetsSent = report.get("packetsSent");
        String packetsLost = report.get("packetsLost");
        String nacksReveived = report.get("googNacksReceived");
        String plisReceived = report.get("googPlisReceived");
        // A missing googRtt gives null. That fails parsing in updateSend and leaves the RTT mean
        // unchanged.
        String avgRtt = report.get("googRtt");
        String sendCodec = report.get("googCodecName");
        this.videoReport.updateSend(bytesSent, packetsSent, packetsLost,
                nacksReveived, plisReceived, avgRtt, sendCodec);
    }

    private void updateVideoRecv(Map<String, String> report){
        if(this.videoReport == null){
            return;
        }
        String bytesReceived = report.get("bytesReceived");
        String recvPackets = report.get("packetsReceived");
        String recvPacketsLost = report.get("packetsLost");
        String nacksSent = report.get("googNacksSent");
        String plisSent = report.get("googPlisSent");
        String frameRate = report.get("googFrameRateOutput");
        String currentDelay = report.get("googCurrentDelayMs");
        String renderDelay = report.get("googRenderDelayMs");
        String jitterBuffer = report.get("googJitterBufferMs");
        String recvCodec = report.get("googCodecName");
        this.videoReport.updateRecv(bytesReceived, recvPackets, recvPacketsLost,
                nacksSent, plisSent, frameRate, currentDelay, renderDelay, jitterBuffer, recvCodec);
    }

    private void updateCandidates(Map<String, String> report){
        String localCandidateType = report.get("googLocalCandidateType");
        String remoteCandidateType = report.get("googRemoteCandidateType");
        // Both accumulators receive the same pair of candidate types, and each is marked non-empty
        // by it.
        this.audioReport.setCandidateTypes(localCandidateType, remoteCandidateType);
        if(this.videoReport == null){
            return;
        }
        this.videoReport.setCandidateTypes(localCandidateType, remoteCandidateType);
    }

    /**
     * Each ssrc report is sorted by the word "send" or "recv" in its id, then by its googTrackId.
     * TextUtils.equals counts two nulls as equal, so a report with no googTrackId matches an unset
     * track id, with video checked before audio. Only the candidate pair flagged as the active
     * connection updates the candidate types.
     */
    public void onStatsReports(StatsReport[] reports){
        for(StatsReport report : reports){
            if(report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")){
                Map<String, String> reportMap = toMap(report);
                String trackId = reportMap.get("googTrackId");
                if(TextUtils.equals(trackId, sendVideoTrackId)){
                    updateVideoSend(reportMap);
                } else if(TextUtils.equals(trackId, sendAudioTrackId)) {
                    updateAudioSend(reportMap);
                }
            } else if(report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")){
                Map<String, String> reportMap = toMap(report);
                String trackId = reportMap.get("googTrackId");
                if(TextUtils.equals(trackId, recvVideoTrackId)){
                    updateVideoRecv(reportMap);
                } else if(TextUtils.equals(trackId, recvAudioTrackId)) {
                    updateAudioRecv(reportMap);
                }
            } else if(report.type.equals("googCandidatePair")){
                Map<String, String> reportMap = toMap(report);
                String activeConnection = reportMap.get("googActiveConnection");
                if(activeConnection != null && activeConnection.equals("true")){
                    updateCandidates(reportMap);
                }
            }
        }
    }

    /**
     * The caller reports on its invite and the callee on its answer, and the step is skipped if
     * that action never happened. The result code goes into SipReport's resolution argument, so it
     * is sent under "res", and the session id is sent under "ctype".
     */
    private void reportSip() {
        String sipAction;
        String sipResult;
        // result "0" means a response came back, "-1" means none did
        if(this.isCaller) {
            if (!this.invited) {
                Logger2.debug(tag, pingTag, "caller not do invite, needn't sip pingback.");
                return;
            }
            sipAction = "invite";
            if (!this.inviteResponded) {
                sipResult = "-1";
            } else {
                sipResult = "0";
            }
        } else {
            if (!this.answered) {
                Logger2.debug(tag, pingTag, "callee not do answer, needn't sip pingback.");
                return;
            }
            sipAction = "answer";
            if (!this.answerResponded) {
                sipResult = "-1";
            } else {
                sipResult = "0";
            }

        }
        SipReport sipReport = new SipReport(DeviceHelper.createDeviceParams(this.context),
                this.networkType, sipResult, sipAction, this.sessionId, userId, String.valueOf(this.callTimeMs/1000), this.networkDetail);
        PingBackSender.getInstance().report(sipReport);
    }

    /**
     * A caller needs iceConnected, and a callee needs an answer that got a response, before an ICE
     * pingback is sent. After that gate, both the result and the duration depend only on
     * connected. The duration is whole seconds since connectedAt.
     */
    private void reportIce() {
        if(this.isCaller) {
            if(!this.iceConnected) {
                Logger2.debug(tag, pingTag, "sip call not connected, needn't ice pingback.");
                return;
            }
        } else {
            if(!(this.answered && this.answerResponded)){
                Logger2.debug(tag, pingTag, "sip call not connected, needn't ice pingback.");
                return;
            }
        }
        String result;
        if(this.connected) {
            result = "0";
        } else {
            result = "-1";
        }
        String iceStartTime = startTime + "";
        String duration;
        if(this.connected){
            duration =  (System.currentTimeMillis() - this.connectedAt) / 1000 + "";
        } else {
            duration = "0";
        }
        // callTimeMs is passed as whole seconds, with integer division dropping the remainder.
        HyiceReport iceReport = new HyiceReport(DeviceHelper.createDeviceParams(this.context),
                "peer", this.networkType, result, iceStartTime, this.sessionId,
                userId, "", String.valueOf(this.callTimeMs/1000), duration, this.networkDetail, this.errorCode);
        PingBackSender.getInstance().report(iceReport);
        if("-1".equals(result)) {
            return;
        }
    }

    /**
     * Quality data is sent only for connected calls. callDuration is in whole seconds, so a call
     * shorter than one second gives 0, and a non-empty report then gets every send and receive
     * statistic as "0". The session id fills DataReport's connType slot, so it is sent under
     * "ctype".
     */
    private void reportData() {
        if(!this.connected){
            Logger2.debug(tag, pingTag, "call not connected, needn't data pingback.");
            return;
        }
        this.callDuration = (System.currentTimeMillis() - this.connectedAt) / 1000;
        DataReport audioReport = new DataReport(DeviceHelper.createDeviceParams(this.context), this.audioReport,
                "peer", this.networkType, this.callDuration, this.sessionId,
                userId, String.valueOf(this.callTimeMs / 1000), this.networkDetail);
        PingBackSender.getInstance().report(audioReport);
        // hasVideo was fixed in the constructor together with videoReport, so videoReport is
        // non-null inside this branch.
        if (this.hasVideo) {
            DataReport videoReport = new DataReport(DeviceHelper.createDeviceParams(this.context), this.videoReport,
                    "peer", this.networkType, this.callDuration, this.sessionId,
                    userId, String.valueOf(this.callTimeMs / 1000), this.networkDetail);
            PingBackSender.getInstance().report(videoReport);
        }
    }

    /**
     * Sends in a fixed order: signalling, then ICE, then data. Each step returns early on its own
     * conditions without stopping the later ones.
     */
    public void report() {
        reportSip();
        reportIce();
        reportData();
    }

    /**
     * These track ids are compared with googTrackId in onStatsReports. Stats that arrive before
     * they are set are matched against null.
     */
    public void setRecvVideoTrackId(String recvVideoTrackId) {
        this.recvVideoTrackId = recvVideoTrackId;
    }

    /**
     * Stores a snapshot of the call state and sends nothing. A networkType of 2 becomes "mobile",
     * and any other value becomes "wifi".
     */
    public void setCallState(boolean invited, boolean answered, boolean iceConnected,
                             boolean inviteResponded, boolean answerResponded, boolean connected,
                             int networkType, long startTime, long callTimeMs, long connectedAt, String userId,
                             String networkDetail, String errorCode){
        this.invited = invited;
        this.answered = answered;
        this.iceConnected = iceConnected;
        this.inviteResponded = inviteResponded;
        this.answerResponded = answerResponded;
        this.connected = connected;
        this.networkType = networkType == 2 ?
                "mobile" : "wifi";
        this.startTime = startTime;
        this.connectedAt = connectedAt;
        this.callTimeMs = callTimeMs;
        this.userId = userId;
        this.networkDetail = networkDetail;
        this.errorCode = errorCode;
    }

    public void setRecvAudioTrackId(String recvAudioTrackId) {
        this.recvAudioTrackId = recvAudioTrackId;
    }

    public void setSendVideoTrackId(String sendVideoTrackId) {
        this.sendVideoTrackId = sendVideoTrackId;
    }

    public void setSendAudioTrackId(String sendAudioTrackId) {
        this.sendAudioTrackId = sendAudioTrackId;
    }
}
