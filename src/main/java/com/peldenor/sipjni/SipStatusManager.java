/*
 * Holds the SIP registration and call status as a lazily created singleton and offers predicate
 * checks on it. Other code, such as the server allocation task, uses these checks to skip work
 * during calls. Status starts as UNREGISTERED and changes only through setCurrentSipStatus, which
 * logs each new value; the role field starts as UNKNOWN.
 */
package com.peldenor.sipjni;

import org.bradarex.apprtc.util.LogUtil;

public class SipStatusManager {

    private static final String TAG = "Sip";
    private static volatile SipStatusManager instance = null;

    public enum SipStatus {
        UNREGISTERED,   //未注册
        IDLE,           //空闲
        BUSY,           //忙
        GROUPBUSY       //群忙
    }

    public enum SipRole {
        UNKNOWN,
        UAC,
        UAS
    }

    /**
     * Static, so the value is held at class level and not per instance.
     */
    private static SipStatus mCurrentStatus = SipStatus.UNREGISTERED;

    private static SipRole mCurrentRole = SipRole.UNKNOWN;

    private SipStatusManager() {}

    public static SipStatusManager getInstance() {
        if(instance == null) {
            instance = new SipStatusManager();
        }
        return instance;
    }

    public synchronized void setCurrentSipStatus(SipStatus status) {
        LogUtil.LogD(TAG, "set current sip status = "+status);
        mCurrentStatus = status;
    }

    public SipStatus getCurrentSipStatus() {
        LogUtil.LogD(TAG, "get current sip status = "+mCurrentStatus);
        return mCurrentStatus;
    }

    /**
     * Both BUSY and GROUPBUSY count as busy; IDLE and UNREGISTERED do not.
     */
    public boolean isBusy() {
        if(mCurrentStatus == SipStatus.BUSY || mCurrentStatus == SipStatus.GROUPBUSY) {
            return true;
        }

        return false;
    }

    public boolean isIdle() {
        if(mCurrentStatus == SipStatus.IDLE) {
            return true;
        }

        return false;
    }

    public boolean isUnregister() {
        if(mCurrentStatus == SipStatus.UNREGISTERED) {
            return true;
        }

        return false;
    }

}
