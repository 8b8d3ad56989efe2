/*
 * Fills the base logger's sections from two ConnectionStats snapshots, sender tracks and bandwidth
 * from the local one and receiver tracks from the remote one, then writes one record per logStats
 * call. Values are converted with Long.toString and stay in the sections between calls, so a
 * missing snapshot or track leaves the previous values in the next record.
 */
package com.renvaza.stats;

import com.renvaza.core.log.Logger2;
import com.intel.webrtc.base.ConnectionStats;

/**
 * Group DataLogger class, fed with local and remote ConnectionStats.
 */
public class GroupDataLogger extends DataLogger {

    public GroupDataLogger(LogHeader header, String callId) {
        super(header, callId);
        // Turns on the longer record layout; extraSectionA and extraSectionB are never assigned
        // here, so those columns keep what their constructors set.
        videoEnabled = true;
    }

    private void recordAudioReceiver(ConnectionStats.AudioReceiverMediaTrackStats stats) {
        audioReceiverSection.packetsLost = Long.toString(stats.packetsLost);
        audioReceiverSection.packetsReceived = Long.toString(stats.packetsReceived);
    }

    private void recordAudioSender(ConnectionStats.AudioSenderMediaTrackStats stats) {
        audioSenderSection.packetsLost = Long.toString(stats.packetsLost);
        audioSenderSection.packetsSent = Long.toString(stats.packetsSent);
    }

    /**
     * Only this recorder checks for null: the track recorders get objects that passed an
     * instanceof test, which excludes null, but videoBandwidthStats is passed straight through. A
     * null leaves the previous bandwidth values in place.
     */
    private void recordVideoBandwidth(ConnectionStats.VideoBandwidthStats stats) {
        if(stats == null){
            Logger2.debug("VideoConf", "GroupDataLogger", "VideoBandwidthStats is null");
            return;
        }
        videoBandwidthSection.availableSend = Long.toString(stats.availableSendBandwidth);
        videoBandwidthSection.availableReceive = Long.toString(stats.availableReceiveBandwidth);
        videoBandwidthSection.targetEncode = Long.toString(stats.targetEncodeBitrate);
        videoBandwidthSection.actualEncode = Long.toString(stats.actualEncodeBitrate);
        videoBandwidthSection.transmit = Long.toString(stats.transmitBitrate);
        videoBandwidthSection.reTransmit = Long.toString(stats.reTransmitBitrate);
    }

    /**
     * Every value, delays in milliseconds and frame sizes included, is stored as a decimal string.
     */
    private void recordVideoReceiver(ConnectionStats.VideoReceiverMediaTrackStats stats) {
        videoReceiverSection.packetsLost = Long.toString(stats.packetsLost);
        videoReceiverSection.packetsReceived = Long.toString(stats.packetsReceived);
        videoReceiverSection.naksSent = Long.toString(stats.naksSent);
        videoReceiverSection.plisSent = Long.toString(stats.plisSent);
        videoReceiverSection.currentDelay = Long.toString(stats.currentDelayMs);
        videoReceiverSection.jitterBuffer = Long.toString(stats.jitterBufferMs);
        videoReceiverSection.frameWidth = Long.toString(stats.frameWidthReceived);
        videoReceiverSection.frameHeight = Long.toString(stats.frameHeightReceived);
        videoReceiverSection.frameRate = Long.toString(stats.frameRateReceived);
        videoReceiverSection.frameRateOutput = Long.toString(stats.frameRateOutput);
    }

    private void recordVideoSender(ConnectionStats.VideoSenderMediaTrackStats stats) {
        videoSenderSection.packetsLost = Long.toString(stats.packetsLost);
        videoSenderSection.packetsSent = Long.toString(stats.packetsSent);
        videoSenderSection.naksReceived = Long.toString(stats.naksReceived);
        videoSenderSection.plisReceived = Long.toString(stats.plisReceived);
        videoSenderSection.rtt = Long.toString(stats.rtt);
        videoSenderSection.frameRate = Long.toString(stats.frameRateSent);
        videoSenderSection.frameWidth = Long.toString(stats.frameWidthSent);
        videoSenderSection.frameHeight = Long.toString(stats.frameHeightSent);
    }

    /**
     * Either argument may be null; a record is still written even when both are, repeating the
     * last stored values.
     */
    public void logStats(ConnectionStats streamLocal, ConnectionStats streamRemote) {
        // extract the information from the statistics.
        if (null != streamLocal) {
            // If the list holds several video or audio sender tracks, each overwrites the same
            // section, so the last one in list order is recorded.
            for (ConnectionStats.MediaTrackStats stats : streamLocal.mediaTracksStatsList) {
                if (stats instanceof ConnectionStats.VideoSenderMediaTrackStats) {
                    ConnectionStats.VideoSenderMediaTrackStats videoStats = (ConnectionStats.VideoSenderMediaTrackStats) stats;
                    recordVideoSender(videoStats);
                }
                else if (stats instanceof ConnectionStats.AudioSenderMediaTrackStats) {
                    ConnectionStats.AudioSenderMediaTrackStats audioStats = (ConnectionStats.AudioSenderMediaTrackStats) stats;
                    recordAudioSender(audioStats);
                }
            }

            // bandwidth statistics are taken from the local stats.
            recordVideoBandwidth(streamLocal.videoBandwidthStats);
        }

        // Receiver tracks come only from the remote snapshot; sender entries in it are ignored, as
        // receiver entries are in the local one.
        if (null != streamRemote) {
            for (ConnectionStats.MediaTrackStats stats : streamRemote.mediaTracksStatsList) {
                if (stats instanceof ConnectionStats.VideoReceiverMediaTrackStats) {
                    ConnectionStats.VideoReceiverMediaTrackStats videoStats = (ConnectionStats.VideoReceiverMediaTrackStats) stats;
                    recordVideoReceiver(videoStats);
                }
                else if (stats instanceof ConnectionStats.AudioReceiverMediaTrackStats) {
                    ConnectionStats.AudioReceiverMediaTrackStats audioStats = (ConnectionStats.AudioReceiverMediaTrackStats) stats;
                    recordAudioReceiver(audioStats);
                }
            }
        }

        //write a record.
        writeRecord();
    }
}
