/*
 * Fills the base logger's sections from WebRTC StatsReport arrays, choosing the section for each
 * report by its type, its id and the googTrackId it carries compared with four track ids set from
 * outside. Each report's values are flattened into a name-to-value map and copied field by field,
 * and one record is written per logStats call. The setters must run before reports can match a
 * sender or receiver section, and can run again to follow a different track.
 */
package com.renvaza.stats;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

import com.renvaza.core.log.Logger2;

/**
 * This PeerDataLogger class is fed with WebRTC StatsReports.
 * It only related to one remote video/audio receiver.
 */
public class PeerDataLogger extends DataLogger {

    /**
     * All four are null until their setters run; TextUtils.equals treats two nulls as equal, so a
     * report without googTrackId matches whichever id in its branch is still unset, video first.
     */
    private String currentRemoteVideoTrackId;
    private String currentRemoteAudioTrackId;
    private String currentLocalVideoTrackId;
    private String currentLocalAudioTrackId;

    public PeerDataLogger(LogHeader header, String callId) {
        super(header, callId);
        // Selects the shorter record layout without the two extra sections.
        videoEnabled = false;
    }

    /**
     * If a report repeats a value name, the later value overwrites the earlier one in the map.
     */
    private Map<String, String> parseReport(StatsReport report) {
        Map<String, String> result = new HashMap<String, String>();
        for (StatsReport.Value value : report.values) {
            result.put(value.name, value.value);
        }
        return result;
    }

    /**
     * A key missing from the report stores null, replacing any earlier value rather than keeping
     * it.
     */
    private void fillVideoSender(Map<String, String> map) {
        videoSenderSection.packetsLost   = map.get("packetsLost");
        videoSenderSection.packetsSent   = map.get("packetsSent");
        videoSenderSection.naksReceived  = map.get("googNacksReceived");
        videoSenderSection.plisReceived  = map.get("googPlisReceived");
        videoSenderSection.rtt           = map.get("googRtt");
        videoSenderSection.frameRate     = map.get("googFrameRateSent");
        videoSenderSection.frameWidth    = map.get("googFrameWidthSent");
        videoSenderSection.frameHeight   = map.get("googFrameHeightSent");
    }

    private void fillAudioSender(Map<String, String> map) {
        audioSenderSection.packetsLost = map.get("packetsLost");
        audioSenderSection.packetsSent = map.get("packetsSent");
    }

    /**
     * For example a report lacking packetsLost makes the next record show the text null in that
     * column, since the section's toCsv concatenates the field.
     */
    private void fillAudioReceiver(Map<String, String> map) {
        audioReceiverSection.packetsLost = map.get("packetsLost");
        audioReceiverSection.packetsReceived = map.get("packetsReceived");
    }

    private void fillVideoReceiver(Map<String, String> map) {
        videoReceiverSection.packetsLost = map.get("packetsLost");
        videoReceiverSection.packetsReceived = map.get("packetsReceived");
        videoReceiverSection.naksSent = map.get("googNacksSent");
        videoReceiverSection.plisSent = map.get("googPlisSent");
        videoReceiverSection.currentDelay = map.get("googCurrentDelayMs");
        videoReceiverSection.jitterBuffer = map.get("googJitterBufferMs");
        videoReceiverSection.frameWidth = map.get("googFrameWidthReceived");
        videoReceiverSection.frameHeight = map.get("googFrameHeightReceived");
        videoReceiverSection.frameRate = map.get("googFrameRateReceived");
        videoReceiverSection.frameRateOutput = map.get("googFrameRateOutput");
    }

    /**
     * Fed only by the report whose id is exactly bweforvideo, whatever its type.
     */
    private void fillBandwidth(Map<String, String> map) {
        videoBandwidthSection.availableSend = map.get("googAvailableSendBandwidth");
        videoBandwidthSection.availableReceive = map.get("googAvailableReceiveBandwidth");
        videoBandwidthSection.targetEncode = map.get("googTargetEncBitrate");
        videoBandwidthSection.actualEncode = map.get("googActualEncBitrate");
        videoBandwidthSection.transmit = map.get("googTransmitBitrate");
        videoBandwidthSection.reTransmit = map.get("googRetransmitBitrate");
    }

    /**
     * Each report goes to at most one branch, tested in order: an ssrc report whose id contains
     * send is treated as sending even if it also contains recv, and one matching no track id is
     * skipped. Later matching reports in the array overwrite earlier ones, and a record is written
     * even if nothing matched.
     */
    public void logStats(StatsReport[] reports) {
        for(StatsReport report : reports){
            if (report.type.equals("ssrc") && report.id.contains("ssrc")
                    && report.id.contains("send")) {
                Map<String, String> map = parseReport(report);
                String trackId = map.get("googTrackId");
                if (TextUtils.equals(trackId, currentLocalVideoTrackId)) {
                    fillVideoSender(map);
                } else if (TextUtils.equals(trackId, currentLocalAudioTrackId)) {
                    fillAudioSender(map);
                }
            } else if (report.type.equals("ssrc") && report.id.contains("ssrc")
                    && report.id.contains("recv")) {
                Map<String, String> map = parseReport(report);
                String trackId = map.get("googTrackId");
                if (TextUtils.equals(trackId, currentRemoteVideoTrackId)) {
                    fillVideoReceiver(map);
                } else if(TextUtils.equals(trackId, currentRemoteAudioTrackId)) {
                    fillAudioReceiver(map);
                }
            } else if (report.id.equals("bweforvideo")) {
                Map<String, String> map = parseReport(report);
                fillBandwidth(map);
            }
        }

        writeRecord();
    }

    /*Set remote videostream track id*/
    public void setCurrentRemoteVideoTrackId(String currentRemoteVideoTrackId) {
        // Takes effect from the next logStats call; passing null makes receiver reports without
        // googTrackId match the video branch.
        this.currentRemoteVideoTrackId = currentRemoteVideoTrackId;
        Logger2.info("VideoConf", "PeerDataLogger", "setCurrentRemoteVideoTrackId: " + currentRemoteVideoTrackId);
    }
    
    /*Set remote audiostream track id*/
    public void setCurrentRemoteAudioTrackId(String currentRemoteAudioTrackId) {
        this.currentRemoteAudioTrackId = currentRemoteAudioTrackId;
        Logger2.info("VideoConf", "PeerDataLogger", "setCurrentRemoteAudioTrackId: " + currentRemoteAudioTrackId);

    }

    /* Set local videostream track id*/
    public void setCurrentLocalVideoTrackId(String currentLocalVideoTrackId) {
        this.currentLocalVideoTrackId = currentLocalVideoTrackId;
        Logger2.info("VideoConf", "PeerDataLogger", "setCurrentLocalVideoTrackId: " + currentLocalVideoTrackId);
    }
    
    /* Set local audiostream track id*/
    public void setCurrentLocalAudioTrackId(String currentLocalAudioTrackId) {
        this.currentLocalAudioTrackId = currentLocalAudioTrackId;
        Logger2.info("VideoConf", "PeerDataLogger", "setCurrentLocalAudioTrackId: " + currentLocalAudioTrackId);
    }
}
