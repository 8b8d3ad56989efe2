/*
 * Pairs a source with a sequence number, both exposed only through getters.
 */
package com.renvaza.api;

public class CallSession {
    private ApplicationUtils source;
    private int sequence;

    public int getSequence() {
        return this.sequence;
    }

    public ApplicationUtils getSource() {
        return this.source;
    }
}
