/*
 * Turns arrays of WebRTC StatsReport objects from a peer call into QoS log lines. Each relevant
 * report is flattened into a name-to-value map and classified as a send ssrc, receive ssrc or
 * video bandwidth report. Its values are then copied as raw strings into the holders inherited
 * from DataLogger, and updateStats writes one line per call.
 */
package com.iqiyi.hydra.qos;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

public class PeerDataLogger extends DataLogger{

    public PeerDataLogger(AppInfo appInfo, String appRootDir) {
        super(appInfo, appRootDir);
    }

    /**
     * A name that appears twice keeps its last value.
     */
    private Map<String, String> getReportMap(StatsReport report)
    {
        Map<String, String> reportMap = new HashMap<>();
        for( StatsReport.Value value : report.values)
        {
            reportMap.put(value.name, value.value);
        }
        return  reportMap;
    }
    /**
     * Needs open first, or the line is dropped, and a non-null array. If several reports match the
     * same kind, the last one in the array wins.
     */
    public void updateStats(StatsReport[] reports)
    {
        Map<String, String> reportMap;

        for (StatsReport report : reports) {

            //get audio or video send ssrc report
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                // A send report is split by its googTrackId text: containing "ARDAMSv0" means
                // video and "ARDAMSa0" audio, while a missing or different track id is ignored.
                reportMap = getReportMap(report);
                String trackId = reportMap.get("googTrackId");
                if(trackId != null && trackId.contains("ARDAMSv0"))
                {
                    updateVideoSenderInfo(reportMap);
                }
                else if(trackId != null && trackId.contains("ARDAMSa0"))
                {
                    updateAudioSenderInfo(reportMap);
                }
            }

            //get audio or video receive ssrc report
            else if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                reportMap = getReportMap(report);
                String frameWidth = reportMap.get("googFrameWidthReceived");
                String trackId = reportMap.get("googTrackId");
                // Receive reports are told apart differently: the presence of
                // googFrameWidthReceived marks video, and it is checked before the audio track-id
                // test, so a report with both is treated as video.
                if(frameWidth != null)
                {
                    updateVideoReceiverInfo(reportMap);
                }
                else if(trackId != null && trackId.contains("ARDAMSa0"))
                {
                    updateAudioReceiverInfo(reportMap);
                }
            }

            //get video bandwidth broadcast
            else if (report.id.equals("bweforvideo")) {
                // Reached only by reports that are neither send nor receive ssrc reports, and only
                // when the id matches exactly.
                reportMap = getReportMap(report);
                updateBwInfo(reportMap);
            }
        }
        // Written once per call even if nothing matched.
        saveLog();
    }

    /**
     * A key missing from the map yields null, which overwrites the earlier value and prints as
     * "null" in the next line.
     */
    private void updateVideoSenderInfo(Map<String, String> reportMap)
    {
        videoSenderInfo.packetsLost = reportMap.get("packetsLost");
        videoSenderInfo.packetsSent = reportMap.get("packetsSent");
        videoSenderInfo.nacksReceived = reportMap.get("googNacksReceived");
        videoSenderInfo.plisReceived = reportMap.get("googPlisReceived");
        videoSenderInfo.rtt = reportMap.get("googRtt");
        videoSenderInfo.frameRateSent = reportMap.get("googFrameRateSent");
        videoSenderInfo.frameWidthSent = reportMap.get("googFrameWidthSent");
        videoSenderInfo.frameHeightSent = reportMap.get("googFrameHeightSent");
    }
    private void updateAudioSenderInfo(Map<String, String> reportMap)
    {
        audioSenderInfo.packetsLost = reportMap.get("packetsLost");
        audioSenderInfo.packetsSent = reportMap.get("packetsSent");
    }

    private void updateAudioReceiverInfo(Map<String, String> reportMap)
    {
        audioReceiverInfo.packetsLost = reportMap.get("packetsLost");
        audioReceiverInfo.packetsReceived = reportMap.get("packetsReceived");
    }

    private void updateVideoReceiverInfo(Map<String, String> reportMap) {
        videoReceiverInfo.packetsLost = reportMap.get("packetsLost");
        videoReceiverInfo.packetsReceived = reportMap.get("packetsReceived");
        videoReceiverInfo.nacksSent = reportMap.get("googNacksSent");
        videoReceiverInfo.plisSent = reportMap.get("googPlisSent");
        videoReceiverInfo.currentDelayMs = reportMap.get("googCurrentDelayMs");
        videoReceiverInfo.jitterBufferMs = reportMap.get("googJitterBufferMs");
        videoReceiverInfo.frameWidthReceived = reportMap.get("googFrameWidthReceived");
        videoReceiverInfo.frameHeightReceived = reportMap.get("googFrameHeightReceived");
        videoReceiverInfo.frameRateReceived = reportMap.get("googFrameRateReceived");
        videoReceiverInfo.frameRateOutput = reportMap.get("googFrameRateOutput");
    }
    /**
     * Reads the six goog-prefixed bandwidth keys of the bweforvideo report.
     */
    private void updateBwInfo(Map<String, String> reportMap)
    {
        bwInfo.sendBandwidth = reportMap.get("googAvailableSendBandwidth");
        bwInfo.receiveBandwidth = reportMap.get("googAvailableReceiveBandwidth");
        bwInfo.targetEncodeBitrate = reportMap.get("googTargetEncBitrate");
        bwInfo.actualEncodeBitrate = reportMap.get("googActualEncBitrate");
        bwInfo.transmitBitrate = reportMap.get("googTransmitBitrate");
        bwInfo.retransmitBitrate = reportMap.get("googRetransmitBitrate");
    }


}
