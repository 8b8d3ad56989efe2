package com.iqiyi.loginui.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginInfo implements Parcelable {
    private String sessionId;
    private boolean verified;
    private String ticket;
    private long expireTime;

    public LoginInfo() {
    }

    protected LoginInfo(Parcel in) {
        sessionId = in.readString();
        verified = in.readByte() != 0;
        ticket = in.readString();
        expireTime = in.readLong();
    }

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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeString(ticket);
        dest.writeLong(expireTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
