/*
 * Holds one snapshot of video receive statistics as strings and flattens them into a single
 * comma-separated record.
 */
package com.iqiyi.hydra.qos;

public class VideoReceiverInfo {
    public String packetsLost;
    public String packetsReceived;
    public String nacksSent;
    public String plisSent;
    public String currentDelayMs;
    public String jitterBufferMs;
    public String frameWidthReceived;
    public String frameHeightReceived;
    public String frameRateReceived;
    public String frameRateOutput;

    //packetsLost,
    // packetsReceived,
    // nacksSent,
    // plisSent,
    // currentDelayMs,
    // jitterBufferMs,
    // frameWidthReceived,
    // frameHeightReceived,
    // frameRateReceived,
    // frameRateOutput
    //1,2,3,4,5,6,7,8,9,10
    public String getString()
    {
        // Fields join in the fixed order listed above with no trailing comma, so values 1 to 10
        // give "1,2,3,4,5,6,7,8,9,10"; a null field is written as the text null, which keeps the
        // column count at ten.
        String outputStr = "";
        outputStr += packetsLost + ",";
        outputStr += packetsReceived + ",";
        outputStr += nacksSent + ",";
        outputStr += plisSent + ",";
        outputStr += currentDelayMs + ",";
        outputStr += jitterBufferMs + ",";
        outputStr += frameWidthReceived + ",";
        outputStr += frameHeightReceived + ",";
        outputStr += frameRateReceived + ",";
        outputStr += frameRateOutput;
        return outputStr;
    }

}
