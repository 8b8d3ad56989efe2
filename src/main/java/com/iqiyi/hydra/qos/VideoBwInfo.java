/*
 * Video bandwidth and bitrate figures, kept as strings and joined into six comma-separated fields
 * of a log line.
 */
package com.iqiyi.hydra.qos;

public class VideoBwInfo {
    public String sendBandwidth;
    public String receiveBandwidth;
    public String targetEncodeBitrate;
    public String actualEncodeBitrate;
    public String transmitBitrate;
    public String retransmitBitrate;

    /**
     * Fields join in declaration order with no trailing comma; a field never set prints as "null",
     * so a line keeps its column count before any bandwidth stats arrive.
     */
    public String getString()
    {
        String outputStr = "";
        outputStr += sendBandwidth + ",";
        outputStr += receiveBandwidth + ",";
        outputStr += targetEncodeBitrate + ",";
        outputStr += actualEncodeBitrate + ",";
        outputStr += transmitBitrate + ",";
        outputStr += retransmitBitrate;
        return outputStr;
    }

}
