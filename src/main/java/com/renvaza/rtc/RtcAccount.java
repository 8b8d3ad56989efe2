/*
 * An account type that keeps SipAccount's validity rule and prints itself as RTCAccount, leaving
 * out the nickname.
 */
package com.renvaza.rtc;

import com.renvaza.sip.SipAccount;

public class RtcAccount extends SipAccount {
    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public String toString() {
        return "RTCAccount{uid='" + this.uid + '\'' + ", deviceId='" + this.deviceId + '\'' + ", expireTime=" + this.expireTime + '}';
    }
}
