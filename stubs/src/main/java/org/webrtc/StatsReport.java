// Stand-in for Google's WebRTC StatsReport (org.webrtc), which no registry serves as a JVM library:
// one statistics report of a connection, as the native engine hands them out.
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public StatsReport(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }
}
