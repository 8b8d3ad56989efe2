/*
 * Keeps the SIP registration status in static fields, so every caller shares one state whatever
 * instance it holds. Writes go through synchronized methods, while getStatus and isBusy read
 * without locking. setStatus refuses to move a busy status (BUSY, GROUPBUSY or HTTPPROXYING) back
 * to UNREGISTERED, but clearStatus resets it unconditionally.
 */
package com.renvaza.sip;

import com.renvaza.core.log.Logger2;

public class SipStatusManager {
    private static SipRole role = SipRole.UNKNOWN;
    private static SipStatus status = SipStatus.UNREGISTERED;
    private static String tag = "SipStatusManager";
    private static volatile SipStatusManager mSipStatusManager;

    public enum SipRole {
        UNKNOWN,
        UAC,
        UAS
    }

    public enum SipStatus {
        UNREGISTERED,
        IDLE,
        BUSY,
        GROUPBUSY,
        HTTPPROXYING
    }

    private SipStatusManager() {
    }

    public static SipStatusManager getInstance() {
        if (mSipStatusManager == null) {
            mSipStatusManager = new SipStatusManager();
        }
        return mSipStatusManager;
    }

    // A busy state is not dropped back to UNREGISTERED
    public synchronized void setStatus(SipStatus sipStatus) {
        // Example: with status BUSY, a request for UNREGISTERED is ignored, while BUSY to IDLE is
        // applied and logged.
        if (!isBusy() || sipStatus != SipStatus.UNREGISTERED) {
            Logger2.debug("Sip", tag, "set current sip status = " + sipStatus);
            status = sipStatus;
        }
    }

    /**
     * Unlike setStatus, this also resets a busy status.
     */
    public synchronized void clearStatus() {
        status = SipStatus.UNREGISTERED;
        Logger2.debug("Sip", tag, "clear sip status = " + status);
    }

    public SipStatus getStatus() {
        // Every read is logged.
        Logger2.debug("Sip", tag, "get current sip status = " + status);
        return status;
    }

    public boolean isBusy() {
        return status == SipStatus.BUSY || status == SipStatus.GROUPBUSY || status == SipStatus.HTTPPROXYING;
    }
}
