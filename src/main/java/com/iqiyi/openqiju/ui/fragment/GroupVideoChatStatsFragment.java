/*
 * Turns WebRTC connection statistics into text shown in four TextViews inflated from frag_stats.
 * updateStatistics takes a ConnectionStats report and a flag for direction. For sending, it writes
 * the first video sender track, with the report's transmit bitrate, into one view and the ICE
 * candidate details into another. For receiving, it writes video receiver track details and the
 * ICE details into the other two views. The views are bound in onCreateView, so updateStatistics
 * must not be called before then.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaza.core.log.Logger2;
import com.intel.webrtc.base.ConnectionStats;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;

import java.util.List;

public class GroupVideoChatStatsFragment extends BaseFragment {
    /**
     * Both tags are passed to Logger2.debug.
     */
    private static final String TAG = "VideoConf";
    private static final String SUB_TAG = "GroupVideochatStatsFragment";

    /**
     * The two connection views show ICE details for each direction; the two video views show track
     * statistics for each direction.
     */
    private TextView statsViewConnectionSend;
    private TextView statsViewConnectionRead;
    private TextView statsViewVideoSend;
    private TextView statsViewVideoRecv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_stats, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        statsViewConnectionSend = (TextView)rootView.findViewById(R.id.conf_stat_connection_send);
        statsViewConnectionRead = (TextView)rootView.findViewById(R.id.conf_stat_connection_read);

        statsViewVideoSend = (TextView)rootView.findViewById(R.id.conf_stat_video_send);
        statsViewVideoRecv = (TextView)rootView.findViewById(R.id.conf_stat_video_recv);
    }

    public void updateStatistics(ConnectionStats report, boolean isSend) {
        Logger2.debug(TAG, SUB_TAG, "updateStatistics local = " + isSend);
        // The report fields are read once here. videoBandwidthStats is used only when a sender
        // track is found, and iceStats may be null.
        ConnectionStats.VideoBandwidthStats videoBandwidthStats = report.videoBandwidthStats;
        List<ConnectionStats.MediaTrackStats> mediaTracksStatsList = report.mediaTracksStatsList;
        ConnectionStats.ICEStats iceStats = report.iceStats;
        if (isSend == true) {
            String statsListText = "";
            // Only the first VideoSenderMediaTrackStats is shown, because the loop breaks after
            // writing it. With no sender track, the video send view keeps its previous text.
            for (ConnectionStats.MediaTrackStats trackStats : mediaTracksStatsList) {
                if (trackStats instanceof ConnectionStats.VideoSenderMediaTrackStats) {
                    ConnectionStats.VideoSenderMediaTrackStats videoSendTrackStats = (ConnectionStats.VideoSenderMediaTrackStats) trackStats;
                    statsListText += "transmitBitrate = " + videoBandwidthStats.transmitBitrate + "\n";
                    statsListText += "id = " + videoSendTrackStats.id + "\n";
                    statsListText += "codecName = " + videoSendTrackStats.codecName + "\n";
                    statsListText += "bytesSent = " + videoSendTrackStats.bytesSent + "\n";
                    statsListText += "packetSent = " + videoSendTrackStats.packetsSent + "\n";
                    statsListText += "frameWidthSent = " + videoSendTrackStats.frameWidthSent + "\n";
                    statsListText += "frameHeightSent = " + videoSendTrackStats.frameHeightSent + "\n";
                    statsListText += "frameRateSent = " + videoSendTrackStats.frameRateSent + "\n";
                    statsListText += "rtt = " + videoSendTrackStats.rtt + "\n";
                    statsViewVideoSend.setText(statsListText);
                    break;
                }
            }

            // The same string is reused for the connection text. A null iceStats gives "Send
            // channel:\nnull".
            statsListText = "Send channel:\n";
            if (iceStats != null) {
                statsListText += "localAddress = " + iceStats.localAddress + "\n";
                statsListText += "localCandidateType = " + iceStats.localCandidateType + "\n";
                statsListText += "remoteAddress = " + iceStats.remoteAddress + "\n";
                statsListText += "remoteCandidateType = " + iceStats.remoteCandidateType + "\n";
                statsListText += "transportType = " + iceStats.transportType;
            } else {
                statsListText += "null";
            }

            statsViewConnectionSend.setText(statsListText);
        } else {
            String statsListText = "";
            // No break here, and each matching track resets the text with "=" rather than "+=".
            // With two receiver tracks, the view ends up showing the second. With none, the view
            // keeps its previous text.
            for (ConnectionStats.MediaTrackStats trackStats : mediaTracksStatsList) {
                if (trackStats instanceof ConnectionStats.VideoReceiverMediaTrackStats) {
                    ConnectionStats.VideoReceiverMediaTrackStats videoRecvTrackStats = (ConnectionStats.VideoReceiverMediaTrackStats) trackStats;
                    statsListText = "id = " + videoRecvTrackStats.id + "\n";
                    statsListText += "codecName = " + videoRecvTrackStats.codecName + "\n";
                    statsListText += "bytesReceived = " + videoRecvTrackStats.bytesReceived + "\n";
                    statsListText += "packetsReceived = " + videoRecvTrackStats.packetsReceived + "\n";
                    statsListText += "packetLost = " + videoRecvTrackStats.packetsLost + "\n";
                    statsListText += "frameWidthReceived = " + videoRecvTrackStats.frameWidthReceived + "\n";
                    statsListText += "frameHeightReceived = " + videoRecvTrackStats.frameHeightReceived + "\n";
                    statsListText += "frameRateReceived = " + videoRecvTrackStats.frameRateReceived + "\n";
                    statsListText += "frameRateOutput = " + videoRecvTrackStats.frameRateOutput + "\n";
                    statsListText += "currentDelayMs = " + videoRecvTrackStats.currentDelayMs + "\n";
                    statsViewVideoRecv.setText(statsListText);
                }
            }

            // Same layout as the send side; a null iceStats gives "Receive channel:\nnull".
            statsListText = "Receive channel:\n";
            if (iceStats != null) {
                statsListText += "localAddress = " + iceStats.localAddress + "\n";
                statsListText += "localCandidateType = " + iceStats.localCandidateType + "\n";
                statsListText += "remoteAddress = " + iceStats.remoteAddress + "\n";
                statsListText += "remoteCandidateType = " + iceStats.remoteCandidateType + "\n";
                statsListText += "transportType = " + iceStats.transportType;
            } else {
                statsListText += "null";
            }

            statsViewConnectionRead.setText(statsListText);
        }

    }
}
