/*
 * Adds a nickname to Account and keeps the parent's validity check. Its text form shows the
 * nickname alongside the inherited uid, device id and expiry.
 */
package com.renvaza.sip;

import com.renvaza.core.account.Account;

public class SipAccount extends Account {
    private String nickname;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    public String getNickname() {
        return this.nickname;
    }

    @Override
    public String toString() {
        return "SipAccount{uid='" + this.uid + '\'' + ", nickname='" + this.nickname + '\'' + ", deviceId='" + this.deviceId + '\'' + ", expireTime=" + this.expireTime + '}';
    }
}
