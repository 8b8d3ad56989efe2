/*
 * Turns a group call's ConnectionStats snapshots into QoS log lines. updateStatistics copies
 * sender video and audio figures from the uplink tracks, bandwidth from the uplink, and receiver
 * figures from the downlink tracks into the holders inherited from DataLogger, converting numbers
 * to strings, then writes one line. The holders persist between calls, so any field that is not
 * refreshed keeps its value from the previous sample.
 */
package com.iqiyi.hydra.qos;

import com.intel.webrtc.base.ConnectionStats;

import java.util.List;

public class GroupDataLogger extends DataLogger{

    public GroupDataLogger(AppInfo appInfo, String appRootDir) {
        super(appInfo, appRootDir);
    }

    /**
     * Needs open to have been called, or the line is dropped, and needs both stats objects and
     * their track lists to be non-null. With several tracks of one kind, the last in the list
     * wins, since each overwrites the same holder.
     */
    public void updateStatistics(ConnectionStats uplinkStats, ConnectionStats downlinkStats)
    {
        List<ConnectionStats.MediaTrackStats> trackStatsList = uplinkStats.mediaTracksStatsList;
        for(ConnectionStats.MediaTrackStats trackStats : trackStatsList)
        {
            // Only sender tracks are read from the uplink and only receiver tracks from the
            // downlink; any other track kind is ignored.
            if(trackStats instanceof  ConnectionStats.VideoSenderMediaTrackStats) {

                ConnectionStats.VideoSenderMediaTrackStats videoStats = (ConnectionStats.VideoSenderMediaTrackStats) trackStats;
                updateVideoSenderInfo(videoStats);
            }
            else if(trackStats instanceof ConnectionStats.AudioSenderMediaTrackStats)
            {
                ConnectionStats.AudioSenderMediaTrackStats audioStats = (ConnectionStats.AudioSenderMediaTrackStats) trackStats;
                updateAudioSenderInfo(audioStats);
            }
        }

        // This may be null, e.g. in an audio-only session; the bandwidth info is then left as is.
        ConnectionStats.VideoBandwidthStats bwStats = uplinkStats.videoBandwidthStats;
        if (bwStats != null) {
            updateBwInfo(bwStats);
        }

        for(ConnectionStats.MediaTrackStats trackStats : downlinkStats.mediaTracksStatsList)
        {
            if(trackStats instanceof ConnectionStats.VideoReceiverMediaTrackStats) {
                ConnectionStats.VideoReceiverMediaTrackStats videoStats = (ConnectionStats.VideoReceiverMediaTrackStats)trackStats;
                updateVideoReceiverInfo(videoStats);
            }
            else if(trackStats instanceof ConnectionStats.AudioReceiverMediaTrackStats)
            {
                ConnectionStats.AudioReceiverMediaTrackStats audioStats = (ConnectionStats.AudioReceiverMediaTrackStats)trackStats;
                updateAudioReceiverInfo(audioStats);
            }
        }
        // A line is written even when no track matched, carrying earlier values, or "null" for
        // fields never set.
        saveLog();
    }
    /**
     * Copies all eight sender fields; naksReceived is stored as nacksReceived, and a value such as
     * 30 becomes the string "30".
     */
    private void updateVideoSenderInfo(ConnectionStats.VideoSenderMediaTrackStats videoStats)
    {
        videoSenderInfo.packetsLost = Long.toString(videoStats.packetsLost);
        videoSenderInfo.packetsSent = Long.toString(videoStats.packetsSent);
        videoSenderInfo.nacksReceived = Long.toString(videoStats.naksReceived);
        videoSenderInfo.plisReceived = Long.toString(videoStats.plisReceived);
        videoSenderInfo.rtt = Long.toString(videoStats.rtt);
        videoSenderInfo.frameRateSent = Long.toString(videoStats.frameRateSent);
        videoSenderInfo.frameWidthSent = Long.toString(videoStats.frameWidthSent);
        videoSenderInfo.frameHeightSent = Long.toString(videoStats.frameHeightSent);
    }
    /**
     * Only the packet counts are kept for audio.
     */
    private void updateAudioSenderInfo(ConnectionStats.AudioSenderMediaTrackStats audioStats)
    {
        audioSenderInfo.packetsLost = Long.toString(audioStats.packetsLost);
        audioSenderInfo.packetsSent = Long.toString(audioStats.packetsSent);
    }
    /**
     * The same two counts on the receive side, taken from downlink audio tracks.
     */
    private void updateAudioReceiverInfo(ConnectionStats.AudioReceiverMediaTrackStats audioStats)
    {
        audioReceiverInfo.packetsLost = Long.toString(audioStats.packetsLost);
        audioReceiverInfo.packetsReceived = Long.toString(audioStats.packetsReceived);
    }
    /**
     * Copies ten receiver fields, with naksSent stored as nacksSent.
     */
    private void updateVideoReceiverInfo(ConnectionStats.VideoReceiverMediaTrackStats videoStats) {
        videoReceiverInfo.packetsLost = Long.toString(videoStats.packetsLost);
        videoReceiverInfo.packetsReceived = Long.toString(videoStats.packetsReceived);
        videoReceiverInfo.nacksSent = Long.toString(videoStats.naksSent);
        videoReceiverInfo.plisSent = Long.toString(videoStats.plisSent);
        videoReceiverInfo.currentDelayMs = Long.toString(videoStats.currentDelayMs);
        videoReceiverInfo.jitterBufferMs = Long.toString(videoStats.jitterBufferMs);
        videoReceiverInfo.frameWidthReceived = Long.toString(videoStats.frameWidthReceived);
        videoReceiverInfo.frameHeightReceived = Long.toString(videoStats.frameHeightReceived);
        videoReceiverInfo.frameRateReceived = Long.toString(videoStats.frameRateReceived);
        videoReceiverInfo.frameRateOutput = Long.toString(videoStats.frameRateOutput);
    }
    /**
     * Copies six bandwidth figures; reTransmitBitrate is stored as retransmitBitrate.
     */
    private void updateBwInfo(ConnectionStats.VideoBandwidthStats bwStats)
    {
        bwInfo.sendBandwidth = Long.toString(bwStats.availableSendBandwidth);
        bwInfo.receiveBandwidth = Long.toString(bwStats.availableReceiveBandwidth);
        bwInfo.targetEncodeBitrate = Long.toString(bwStats.targetEncodeBitrate);
        bwInfo.actualEncodeBitrate = Long.toString(bwStats.actualEncodeBitrate);
        bwInfo.transmitBitrate = Long.toString(bwStats.transmitBitrate);
        bwInfo.retransmitBitrate = Long.toString(bwStats.reTransmitBitrate);
    }
}
