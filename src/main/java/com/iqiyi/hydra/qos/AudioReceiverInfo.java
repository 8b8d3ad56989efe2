/*
 * Audio receive counters kept as strings and joined as "lost,received"; an unset field prints
 * "null".
 */
package com.iqiyi.hydra.qos;

public class AudioReceiverInfo {
    public String packetsLost;
    public String packetsReceived;

    public String getString() {
        String output = "";
        output += packetsLost + ",";
        output += packetsReceived;
        return output;
    }
}
