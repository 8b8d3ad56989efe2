/*
 * Holds outbound audio packet counts as strings, both starting empty, and toCsv joins packetsLost
 * then packetsSent with one comma.
 */
package com.renvaza.stats;

public class AudioSenderSection {
    //outbound
    public String packetsLost;
    public String packetsSent;

    // the default constructor.
    public AudioSenderSection() {
        packetsLost = "";
        packetsSent = "";
    }

    public String toCsv() {
        String output = "";
        output += packetsLost + ",";
        output += packetsSent;
        return output;
    }
}
