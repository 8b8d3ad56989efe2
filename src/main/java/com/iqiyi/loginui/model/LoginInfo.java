/*
 * Holds the result of a login (session, ticket, token, auth cookie, flags and times) and lets it
 * pass between Android components as a Parcelable. Fields are set one by one after parsing, and
 * only ticket, token and authCookie have getters. The parcel constructor reads the fields in
 * exactly the order writeToParcel writes them.
 */
package com.iqiyi.loginui.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginInfo implements Parcelable {
    private String sessionId;
    private boolean verified;
    private String ticket;
    private long expireTime;
    private String token;
    private String authCookie;
    private boolean newUser;
    private long loginTime;

    public LoginInfo() {
    }

    /**
     * The field order here must match writeToParcel; changing one without the other shifts every
     * later field and misreads the parcel. Booleans travel as one byte each, so a true verified is
     * written as 1 and read back as true because 1 != 0.
     */
    protected LoginInfo(Parcel in) {
        sessionId = in.readString();
        verified = in.readByte() != 0;
        ticket = in.readString();
        expireTime = in.readLong();
        token = in.readString();
        authCookie = in.readString();
        newUser = in.readByte() != 0;
        loginTime = in.readLong();
    }

    /**
     * Required by Parcelable so Android can rebuild LoginInfo objects and arrays from a parcel.
     */
    public static final Creator<LoginInfo> CREATOR = new Creator<LoginInfo>() {
        @Override
        public LoginInfo createFromParcel(Parcel in) {
            return new LoginInfo(in);
        }

        @Override
        public LoginInfo[] newArray(int size) {
            return new LoginInfo[size];
        }
    };

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getTicket() {
        return ticket;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setAuthCookie(String authCookie) {
        this.authCookie = authCookie;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeString(ticket);
        dest.writeLong(expireTime);
        dest.writeString(token);
        dest.writeString(authCookie);
        dest.writeByte((byte) (newUser ? 1 : 0));
        dest.writeLong(loginTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
