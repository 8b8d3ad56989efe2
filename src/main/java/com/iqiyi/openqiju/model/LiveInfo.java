package com.iqiyi.openqiju.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The stream addresses of a meeting live: the push side (push url, stream name, auth code) and
 * the watching side (rtmp and hls urls, hls id, the pushing user and the conference).
 */
public class LiveInfo implements Parcelable {
    /**
     * pushUrl, authCode and streamName have setters but no getter; they are only carried through
     * the parcel.
     */
    private String pushUrl;
    private String hlsId;
    private String authCode;
    private String hlsUrl;
    private String streamName;
    private String rtmpUrl;
    private long pushUid;
    private String conference;

    public LiveInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, with the long in the same place. A field
     * added or moved on one side only shifts every later value into the wrong field.
     */
    protected LiveInfo(Parcel in) {
        pushUrl = in.readString();
        hlsId = in.readString();
        authCode = in.readString();
        hlsUrl = in.readString();
        streamName = in.readString();
        rtmpUrl = in.readString();
        pushUid = in.readLong();
        conference = in.readString();
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public void setHlsId(String hlsId) {
        this.hlsId = hlsId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public void setPushUid(long pushUid) {
        this.pushUid = pushUid;
    }

    public void setConference(String conference) {
        this.conference = conference;
    }

    /** The address that answers with the stream location to watch. */
    public String getUrl() {
        return rtmpUrl;
    }

    /** The user who pushes the stream. */
    public long getPeerId() {
        return pushUid;
    }

    /** The id others enter to watch. */
    public String getLiveKey() {
        return hlsId;
    }

    public String getLiveTitle() {
        return conference;
    }

    /** The address to share for watching in a player or browser. */
    public String getLiveUrl() {
        return hlsUrl;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pushUrl);
        dest.writeString(hlsId);
        dest.writeString(authCode);
        dest.writeString(hlsUrl);
        dest.writeString(streamName);
        dest.writeString(rtmpUrl);
        dest.writeLong(pushUid);
        dest.writeString(conference);
    }

    /**
     * Android finds this by its name; it must stay public static final and named CREATOR, or
     * unparcelling fails.
     */
    public static final Creator<LiveInfo> CREATOR = new Creator<LiveInfo>() {
        @Override
        public LiveInfo createFromParcel(Parcel in) {
            return new LiveInfo(in);
        }

        @Override
        public LiveInfo[] newArray(int size) {
            return new LiveInfo[size];
        }
    };
}
