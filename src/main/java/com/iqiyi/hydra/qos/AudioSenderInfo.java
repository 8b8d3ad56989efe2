/*
 * Audio send counters kept as strings and joined as "lost,sent"; an unset field prints "null".
 */
package com.iqiyi.hydra.qos;

public class AudioSenderInfo {
    public String packetsLost;
    public String packetsSent;

    public String getString() {
        String output = "";
        output += packetsLost + ",";
        output += packetsSent;
        return output;
    }
}
