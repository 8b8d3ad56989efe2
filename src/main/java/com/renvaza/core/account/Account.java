/*
 * Holds the signed-in user's SIP identity (uid, token, secret, device id, expiry), the
 * application's ids and a time offset as plain mutable fields. isValid decides whether enough is
 * set to register. update merges a second, possibly partial account into this one field by field,
 * so a caller can apply fresh values without wiping the ones it did not send.
 */
package com.renvaza.core.account;

import android.text.TextUtils;

/**
 * The signed-in user of the SDK: SIP identity (uid, token, secret, device id, expiry) and the
 * application's ids that RtcConfig passes on.
 */
public class Account {
    protected String uid;
    protected String token;
    protected String secret;
    protected String deviceId;
    protected long expireTime;
    protected String appId;
    protected String userToken;
    protected String deviceToken;
    protected long timeOffset;

    /** A user id and a token are needed to register. */
    public boolean isValid() {
        // Empty strings count as missing, so an account whose uid is "" is as invalid as one whose
        // uid is null.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token);
    }

    /** Takes over every value the other account has set. */
    public void update(Account other) {
        // A null source changes nothing.
        if (other == null) {
            return;
        }
        // Only set values overwrite: null or empty strings and zero longs are skipped. An update
        // carrying only token "t2" replaces the token and keeps uid, secret and the rest. A field
        // can never be cleared this way.
        if (!TextUtils.isEmpty(other.uid)) uid = other.uid;
        if (!TextUtils.isEmpty(other.token)) token = other.token;
        if (!TextUtils.isEmpty(other.secret)) secret = other.secret;
        if (!TextUtils.isEmpty(other.deviceId)) deviceId = other.deviceId;
        // Zero means unset for both longs, so an offset of 0 cannot replace a non-zero one.
        if (other.expireTime != 0) expireTime = other.expireTime;
        if (!TextUtils.isEmpty(other.appId)) appId = other.appId;
        if (!TextUtils.isEmpty(other.userToken)) userToken = other.userToken;
        if (!TextUtils.isEmpty(other.deviceToken)) deviceToken = other.deviceToken;
        if (other.timeOffset != 0) timeOffset = other.timeOffset;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    @Override
    public String toString() {
        // Prints only uid, deviceId and expireTime; token, secret and the application ids are left
        // out.
        return "Account{uid='" + uid + '\'' + ", deviceId='" + deviceId + '\'' + ", expireTime=" + expireTime + '}';
    }
}
