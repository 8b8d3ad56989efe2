/*
 * Holds a caller and callee id pair, the type passed to CallStateListener.onCallStateChanged. It
 * has no accessors.
 */
package com.renvaza.sip;

public class SipCallInfo {
    private String callerId = "";
    private String calleeId = "";

    public SipCallInfo(String callerId, String calleeId) {
        this.callerId = callerId;
        this.calleeId = calleeId;
    }
}
