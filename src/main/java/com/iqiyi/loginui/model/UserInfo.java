/*
 * Carries a user's id, nickname, token and avatar, parcels them in a fixed order, and reads single
 * fields out of the token when it holds a JSON object. Fields are set only through the two
 * constructors, and no public getter exposes them.
 */
package com.iqiyi.loginui.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Parcelable {

    private String userId;
    private String nickname;
    private String token;
    private String avatar;

    public UserInfo(String userId, String nickname, String token, String avatar) {
        setUserId(userId);
        setNickname(nickname);
        setToken(token);
        setAvatar(avatar);
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them, so the two must be kept
     * in step.
     */
    public UserInfo(Parcel in) {

        userId = in.readString();
        nickname = in.readString();
        token = in.readString();
        avatar = in.readString();

    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @SuppressWarnings("unused")
    private void setUserId(String userId) {
        this.userId = userId;
    }

    @SuppressWarnings("unused")
    private void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @SuppressWarnings("unused")
    private String getToken() {
        return token;
    }
    @SuppressWarnings("unused")
    private void setToken(String token) {
        this.token = token;
    }

    @SuppressWarnings("unused")
    private void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    /**
     * Parses the token as a JSON object on each call and returns the value under key, or null when
     * the key is absent. If parsing throws JSONException, the placeholder Object created first is
     * returned instead, so a non-null result does not by itself mean the key was found.
     */
    public Object getJsonField(String key) {
        Object bool = new Object();
        try {
            JSONObject jsonObject = new JSONObject(getToken());
            if (!jsonObject.has(key)) {
                return null;
            }
            bool = jsonObject.opt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bool;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(token);
        dest.writeString(avatar);

    }

}
