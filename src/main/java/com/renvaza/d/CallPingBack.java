/*
 * Collects one call's connection events and WebRTC stats and, when the call ends, sends up to
 * three reports through PingBackSender. The connect, reconnect and update callbacks store network
 * type, timing, ids and flags. addStats routes audio stats and ICE candidate types into iceReport
 * and video stats into dataReport, which exists only for group calls. finishAndReport must come
 * last: it derives isConnected from the flags, then sends an HyiceReport with the outcome and, for
 * connected calls, one DataReport per IceReport.
 */
package com.renvaza.d;

import android.content.Context;
import android.text.TextUtils;

import com.renvaza.api.RtcConfig;
import com.renvaza.core.log.Logger2;
import com.renvaza.n.DeviceHelper;
import com.renvaza.n.PingBackSender;
import com.intel.webrtc.base.ConnectionStats;

public class CallPingBack {

    private String tagPrefix = "VideoConf";
    private String tagName = "GroupPingBack";

    private Context context;
    private boolean isGroup;
    private String pingUrl;
    private IceReport iceReport;
    private IceReport dataReport;

    private String networkType;
    private String sessionTag;
    private long startDelay;
    private long baseTime;
    private long startTime = 0;
    private String callId;
    private String userId;
    private String extraInfo;

    private boolean hasInfo;
    private long duration;
    private boolean hasStarted = false;
    private boolean hasConnected;
    private boolean hasReconnected;
    private boolean isConnected;

    /**
     * isGroup decides whether a second IceReport for video exists; isRetry picks which of
     * RtcConfig's two call-type values becomes pingUrl, which every report carries.
     */
    public CallPingBack(Context context, boolean isGroup, boolean isRetry) {
        this.context = context;
        this.isGroup = isGroup;
        this.iceReport = new IceReport("1");
        this.dataReport = isGroup ? new IceReport("0") : null;
        this.pingUrl = isRetry ? RtcConfig.getInstance().getRetryCallType() : RtcConfig.getInstance().getCallType();
    }

    /**
     * Video sender stats are dropped when dataReport is null, that is outside group calls; the
     * numeric counters go in as decimal strings.
     */
    private void addVideoSenderStats(ConnectionStats.VideoSenderMediaTrackStats stats) {
        if (this.dataReport == null) {
            return;
        }

        this.dataReport.setSenderStats(Long.toString(stats.bytesSent), Long.toString(stats.packetsSent),
                          Long.toString(stats.packetsLost), Long.toString(stats.naksReceived),
                          Long.toString(stats.plisReceived), Long.toString(stats.rtt), stats.codecName);
    }

    private void addVideoReceiverStats(ConnectionStats.VideoReceiverMediaTrackStats stats) {
        if (this.dataReport == null) {
            return;
        }

        this.dataReport.setReceiverStats(Long.toString(stats.bytesReceived), Long.toString(stats.packetsReceived),
                          Long.toString(stats.packetsLost), Long.toString(stats.naksSent),
                          Long.toString(stats.plisSent), Long.toString(stats.frameRateOutput),
                          Long.toString(stats.currentDelayMs), IceReport.DEFAULT_VALUE,
                          Long.toString(stats.jitterBufferMs), stats.codecName);
    }

    /**
     * Only bytes, packets and loss are taken for audio; the slots that video fills with NAKs, PLIs
     * and RTT get IceReport.DEFAULT_VALUE.
     */
    private void addAudioSenderStats(ConnectionStats.AudioSenderMediaTrackStats stats) {
        this.iceReport.setSenderStats(Long.toString(stats.bytesSent), Long.toString(stats.packetsSent),
                Long.toString(stats.packetsLost), IceReport.DEFAULT_VALUE,
                IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE, stats.codecName);
    }

    /**
     * Audio receive stats put IceReport.DEFAULT_VALUE in the six slots that video fills with NAKs,
     * PLIs, frame rate, delay, a default and jitter buffer.
     */
    private void addAudioReceiverStats(ConnectionStats.AudioReceiverMediaTrackStats stats) {
        this.iceReport.setReceiverStats(Long.toString(stats.bytesReceived), Long.toString(stats.packetsReceived),
                Long.toString(stats.packetsLost), IceReport.DEFAULT_VALUE,
                IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE,
                IceReport.DEFAULT_VALUE, IceReport.DEFAULT_VALUE, stats.codecName);
    }

    /**
     * Candidate types always go to iceReport and, for group calls, also to dataReport; a null
     * stats object leaves both unchanged.
     */
    private void addIceStats(ConnectionStats.ICEStats stats) {
        if (stats == null) {
            return;
        }

        String localCandidateType = stats.localCandidateType;
        String remoteCandidateType = stats.remoteCandidateType;

        this.iceReport.setCandidateTypes(localCandidateType, remoteCandidateType);

        if (this.dataReport == null) {
            return;
        }

        this.dataReport.setCandidateTypes(localCandidateType, remoteCandidateType);
    }

    private void clearPending() {
    }

    /**
     * Changes how finishAndReport judges connection, and keeps onCallReconnected from overwriting
     * startTime.
     */
    public void markStarted() {
        this.hasStarted = true;
    }

    /**
     * Only the first call is recorded; later ones are ignored. A networkType of 2 becomes "mobile"
     * and any other value "wifi".
     */
    public void onCallConnected(int networkType, long startDelay, long baseTime, long startTime, String callId, String userId) {
        if (!this.hasConnected) {
            hasConnected = true;
            this.networkType = networkType == 2 ? "mobile" : "wifi";
            this.startDelay = startDelay;
            this.baseTime = baseTime;
            this.startTime = startTime;
            this.callId = callId;
            this.userId = userId;
            this.hasInfo = true;
        }
    }

    /**
     * Also recorded only once. Without markStarted, startTime becomes the current time, so the
     * connect delay is measured up to this reconnect; after markStarted, startTime keeps its
     * value, which is 0 if onCallConnected never ran.
     */
    public void onCallReconnected(int networkType, long startDelay, long baseTime, String callId, String userId) {
        if (!this.hasReconnected) {
            hasReconnected = true;
            this.networkType = networkType == 2 ? "mobile" : "wifi";
            this.startDelay = startDelay;
            this.baseTime = baseTime;
            if (!this.hasStarted) {
                this.startTime = System.currentTimeMillis();
            }
            this.callId = callId;
            this.userId = userId;
            this.hasInfo = true;
        }
    }

    /**
     * Either argument may be null and is then skipped; track stats of other types are ignored, and
     * only the sending side's ICE stats are read.
     */
    public void addStats(ConnectionStats sendStats, ConnectionStats receiveStats) {

        if (sendStats != null) {
            for (ConnectionStats.MediaTrackStats trackStats : sendStats.mediaTracksStatsList) {
                if (trackStats instanceof ConnectionStats.VideoSenderMediaTrackStats) {
                    addVideoSenderStats((ConnectionStats.VideoSenderMediaTrackStats) trackStats);
                } else if (trackStats instanceof ConnectionStats.AudioSenderMediaTrackStats) {
                    addAudioSenderStats((ConnectionStats.AudioSenderMediaTrackStats) trackStats);
                }
            }

            addIceStats(sendStats.iceStats);
        }

        if (receiveStats != null) {
            for (ConnectionStats.MediaTrackStats trackStats : receiveStats.mediaTracksStatsList) {
                if (trackStats instanceof ConnectionStats.VideoReceiverMediaTrackStats) {
                    addVideoReceiverStats((ConnectionStats.VideoReceiverMediaTrackStats) trackStats);
                } else if (trackStats instanceof ConnectionStats.AudioReceiverMediaTrackStats) {
                    addAudioReceiverStats((ConnectionStats.AudioReceiverMediaTrackStats) trackStats);
                }
            }
        }
    }

    /**
     * Unlike the connect callbacks this runs every time, overwriting the stored values and keeping
     * errorCode as extraInfo; startTime and the connect flags stay as they are.
     */
    public void onCallUpdated(int networkType, long startDelay, long baseTime, String callId, String userId, String errorCode) {
        this.networkType = networkType == 2 ? "mobile" : "wifi";
        this.startDelay = startDelay;
        this.baseTime = baseTime;
        this.callId = callId;
        this.userId = userId;
        this.extraInfo = errorCode;
        this.hasInfo = true;
    }

    public void setSessionTag(String sessionTag) {
        this.sessionTag = sessionTag;
    }

    /**
     * Example: after markStarted, with only onCallReconnected seen, isConnected is false; without
     * markStarted the same events give true. Nothing here clears a flag, so a second call sends
     * the reports again.
     */
    public void finishAndReport() {
        // once started, both connect events are needed to count as connected
        this.isConnected = this.hasStarted ? this.hasConnected && this.hasReconnected : this.hasReconnected;
        clearPending();
        sendIcePingBack();
        sendDataPingBack();
    }

    /**
     * Skipped when no connect, reconnect or update event was recorded, and for an unconnected call
     * that has no error code from onCallUpdated.
     */
    private void sendIcePingBack() {
        if (!this.hasInfo) {
            Logger2.debug(tagPrefix, tagName, "not start to connect or user cancel, needn't ice pingback.");
            return;
        }

        String ctype = isConnected ? "0" : "-1";

        String connectDelay_ms;
        String callDuration_s;

        // A startTime of 0 means none was recorded, so both values are "0". Otherwise, with
        // baseTime 1000 and startTime 3500, the delay is "2500" ms, and the duration counts whole
        // seconds since startTime, truncated by integer division.
        if (startTime == 0L) {
            connectDelay_ms = "0";
            callDuration_s = "0";
        } else {
            connectDelay_ms = "" + (startTime - baseTime);
            callDuration_s = "" + ((System.currentTimeMillis() - startTime) / 1000);
        }

        if (!this.isConnected && TextUtils.isEmpty(this.extraInfo)) {
            Logger2.debug(tagPrefix, tagName, "connect too short, needn't ice pingback.");
            return;
        }

        // Connected calls use "000", all others the code kept from onCallUpdated.
        String errorCode = this.isConnected ? "000" : this.extraInfo;

        // Arguments bind to HyiceReport's parameters by position, so ctype fills its res slot and
        // pingUrl its ctype slot; startDelay goes in whole seconds, so 4500 becomes "4".
        HyiceReport hyiceReport = new HyiceReport(
            DeviceHelper.getIdentity(this.context),
            "group",
            this.networkType,
            ctype,
            connectDelay_ms,
            this.pingUrl,
            this.callId,
            this.sessionTag,
            this.startDelay / 1000 + "",
            callDuration_s,
            this.userId,
            errorCode
            );

        PingBackSender.getInstance().send(hyiceReport);

        if ("-1".equals(ctype)) {
        }
    }

    /**
     * Sends the audio report in every case and the video report only for group calls, both with
     * the same whole-second duration since startTime.
     */
    private void sendDataPingBack() {
        if (!this.isConnected) {
            Logger2.debug(tagPrefix, tagName, "call not connected, needn't data pingback.");
            return;
        }

        this.duration = (System.currentTimeMillis() - this.startTime) / 1000;

        DataReport dataReport = new DataReport(
                DeviceHelper.getIdentity(this.context),
                this.iceReport,
                "group",
                this.networkType, this.duration, this.pingUrl,
                this.callId, this.startDelay / 1000 + "", this.userId);

        PingBackSender.getInstance().send(dataReport);

        if (this.isGroup) {
            dataReport = new DataReport(
                    DeviceHelper.getIdentity(this.context),
                    this.dataReport,
                    "group",
                    this.networkType, this.duration, this.pingUrl,
                    this.callId, this.startDelay / 1000 + "", this.userId);

            PingBackSender.getInstance().send(dataReport);
        }
    }
}
