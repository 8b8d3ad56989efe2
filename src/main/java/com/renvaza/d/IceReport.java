/*
 * Accumulates one media stream's statistics between reports. Counters are kept as the latest
 * strings given, while RTT, frame rate and delays are folded into running means weighted by
 * sendCount and recvCount. Every update and setCandidateTypes clears the empty flag, which
 * DataReport reads to decide whether to add media keys. reset restores the defaults and picks
 * codecs for the given media type, but leaves that flag unchanged.
 */
package com.renvaza.d;

import com.renvaza.common2.RunningStats;

public class IceReport {

    /**
     * Shared "0" placeholder. reset gives it to every counter, and PeerStatsReporter passes it for
     * statistics an audio stream does not supply.
     */
    public static String DEFAULT_VALUE = "0";

    public String mediaType;
    /**
     * Counter fields hold numbers as strings, exactly as given to updateSend or updateRecv. Each
     * update replaces them; they are never added up.
     */
    public String bytesSent;
    public String recvPackets;
    public String recvPacketsLost;
    public String nacksSent;
    public String plisSent;
    public String bytesReceived;
    public float currentDelay;
    public float renderDelay;
    public float jitterBuffer;
    public String sendCodec;
    public String recvCodec;
    public String packetsSent;
    public String packetsLost;
    public String nacksReceived;
    public String plisReceived;
    public float avgRtt;
    public int frameRate;
    /**
     * updateRecv fills this with frameRateStats.getVariance() after each sample, not with a plain
     * mean.
     */
    public double frameRateAverage;
    public String localCandidateType;
    public String remoteCandidateType;
    /**
     * Sample counts behind the running averages. reset sets them back to zero.
     */
    public int sendCount = 0;
    public int recvCount = 0;
    private RunningStats frameRateStats;
    private boolean empty;

    public IceReport(String mediaType) {
        this.mediaType = mediaType;
        reset(mediaType);
        // reset also creates frameRateStats; it is created again here.
        frameRateStats = new RunningStats();
        empty = true;
    }

    /**
     * The argument only picks the default codecs: "opus" for "1", otherwise "H264". The mediaType
     * field itself is not changed here.
     */
    public void reset(String mediaType){
        bytesSent = DEFAULT_VALUE;
        packetsSent = DEFAULT_VALUE;
        packetsLost = DEFAULT_VALUE;
        nacksReceived = DEFAULT_VALUE;
        plisReceived = DEFAULT_VALUE;
        avgRtt = 0;
        // media type "1" is audio, anything else is video
        sendCodec = mediaType.equals("1") ?
                "opus" : "H264";
        bytesReceived = DEFAULT_VALUE;
        recvPackets = DEFAULT_VALUE;
        recvPacketsLost = DEFAULT_VALUE;
        nacksSent = DEFAULT_VALUE;
        plisSent = DEFAULT_VALUE;
        currentDelay = 0;
        renderDelay = 0;
        jitterBuffer = 0;
        recvCodec = mediaType.equals("1") ?
                "opus" : "H264";
        frameRate = 0;
        frameRateAverage = 0.0;
        frameRateStats = new RunningStats();
        sendCount = 0;
        recvCount = 0;
        localCandidateType = "local";
        remoteCandidateType = "local";
    }

    public void setCandidateTypes(String localCandidateType, String remoteCandidateType){
        this.localCandidateType = localCandidateType;
        this.remoteCandidateType = remoteCandidateType;
        // A candidate pair alone marks the report non-empty, so DataReport will then add media
        // keys built from the default counters.
        empty = false;
    }

    public void updateSend(String bytesSent, String packetsSent, String packetsLost, String nacksReceived, String plisReceived,
                           String avgRtt, String sendCodec){
        this.bytesSent = bytesSent;
        this.packetsSent = packetsSent;
        this.packetsLost = packetsLost;
        this.nacksReceived = nacksReceived;
        this.plisReceived = plisReceived;
        this.sendCodec = sendCodec;
        // If avgRtt does not parse, the counters above are still replaced, but the mean and
        // sendCount stay as they were. Example: a mean of 100 over 2 samples plus a new 130 gives
        // (200 + 130) / 3 = 110.
        try {
            long rttRes = Long.parseLong(avgRtt);
            this.avgRtt = (this.avgRtt * this.sendCount + rttRes) / (this.sendCount + 1);
            sendCount++;
        } catch (NumberFormatException e){
        }
        empty = false;
    }

    public void updateRecv(String bytesReceived, String recvPackets, String recvPacketsLost, String nacksSent,
                           String plisSent, String frameRate, String currentDelay, String renderDelay,
                           String jitterBuffer, String recvCodec){
        this.bytesReceived = bytesReceived;
        this.recvPackets = recvPackets;
        this.recvPacketsLost = recvPacketsLost;
        this.nacksSent = nacksSent;
        this.plisSent = plisSent;
        this.recvCodec = recvCodec;
        // All four numbers must parse before any mean changes. One bad value skips the whole
        // sample and leaves recvCount as it was.
        try {
            int frameRateInt = Integer.parseInt(frameRate);
            long currentDelayLong = Long.parseLong(currentDelay);
            long renderDelayLong = Long.parseLong(renderDelay);
            long jitterBufferLong = Long.parseLong(jitterBuffer);
            // frameRate is an int, so the mean truncates: 29 after one sample plus a new 30 gives
            // 59 / 2 = 29.
            this.frameRate = (this.frameRate * this.recvCount + frameRateInt) / (this.recvCount + 1);
            frameRateStats.add(frameRateInt);
            this.frameRateAverage = frameRateStats.getVariance();
            this.currentDelay = (float) (this.currentDelay * this.recvCount + currentDelayLong) / (this.recvCount + 1);
            this.renderDelay = (float) (this.renderDelay * this.recvCount + renderDelayLong) / (this.recvCount + 1);
            this.jitterBuffer = (float) (this.jitterBuffer * this.recvCount + jitterBufferLong) / (this.recvCount + 1);
            this.recvCount++;
        } catch (NumberFormatException e){
        }
        empty = false;
    }

    public boolean isEmpty(){
        return empty;
    }
}
