/*
 * Holds inbound audio packet counts as strings, both starting empty, and toCsv joins packetsLost
 * then packetsReceived with one comma.
 */
package com.renvaza.stats;

public class AudioReceiverSection {
    //inbound
    public String packetsLost;
    public String packetsReceived;

    // the default constructor.
    public AudioReceiverSection() {
        packetsLost = "";
        packetsReceived = "";
    }

    public String toCsv() {
        String output = "";
        output += packetsLost + ",";
        output += packetsReceived;
        return output;
    }
}
