/*
 * Holds one snapshot of video send statistics as strings and flattens them into a single
 * comma-separated record.
 */
package com.iqiyi.hydra.qos;

public class VideoSenderInfo {
    public String packetsLost;
    public String packetsSent;
    public String nacksReceived;
    public String plisReceived;
    public String rtt;
    public String frameWidthSent;
    public String frameHeightSent;
    public String frameRateSent;
    //packetsLost,
    // packetsSent,
    // nacksReceived,
    // plisReceived,
    // rtt,
    // frameWidthSent,
    // frameHeightSent,
    // frameRateSent
    // 1,2,3,4,5,6,7,8
    public String getString()
    {
        // The eight fields join in the order listed above, with commas only between them; unset
        // fields print as null, so every record still has eight columns.
        String outputStr = "";
        outputStr += packetsLost + ",";
        outputStr += packetsSent + ",";
        outputStr += nacksReceived + ",";
        outputStr += plisReceived + ",";
        outputStr += rtt + ",";
        outputStr += frameWidthSent + ",";
        outputStr += frameHeightSent + ",";
        outputStr += frameRateSent;
        return outputStr;
    }

}
