/*
 * Turns server JSON text into bean objects for login, room lists and version checks. The two login
 * parsers also write identity fields into shared preferences through PrefUtils with the
 * application context, so calling them changes stored state before the bean is returned. Missing
 * keys fall back to 0, empty strings or false rather than failing. Any exception while parsing,
 * casting or storing is printed, and the method returns null.
 */
package com.iqiyi.openqiju.utils;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.bean.RoomInfo;
import com.iqiyi.openqiju.bean.UserInfo;
import com.iqiyi.openqiju.bean.VersionInfo;
import com.iqiyi.openqiju.sharedpreference.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParseUtils {

    /**
     * Parses a full login reply. appId, userId, nickname, token and authcookie are persisted,
     * while version only goes into the returned UserInfo.
     */
    public static UserInfo parseLoginInfo(String msg) {
        try {
            JSONObject jobj = new JSONObject(msg);
            int appId = jobj.optInt("appId", 0);
            long userId = jobj.optLong("userId");
            String token = jobj.optString("token");
            String nickname = jobj.optString("nickname");
            String version = jobj.optString("version");
            String authcookie = jobj.optString("authcookie");

            // Preferences are written before the bean is built, so a failure part way through
            // these calls can leave some fields stored even though null is returned.
            PrefUtils.setAppId(QijuApp.getContext(), appId);
            PrefUtils.setUid(QijuApp.getContext(), userId);
            PrefUtils.setNickname(QijuApp.getContext(), nickname);
            PrefUtils.setToken(QijuApp.getContext(), token);
            PrefUtils.setAuthcookie(QijuApp.getContext(), authcookie);

            UserInfo userInfo = new UserInfo();
            userInfo.setAppId(appId);
            userInfo.setUserId(userId);
            userInfo.setToken(token);
            userInfo.setNickname(nickname);
            userInfo.setVersion(version);
            userInfo.setAuthcookie(authcookie);
            return userInfo;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
    /**
     * Same as parseLoginInfo, but it reads no authcookie, so the previously stored authcookie
     * stays as it was and the returned UserInfo never has it set.
     */
    public static UserInfo parseAutoLoginInfo(String msg) {
        try {
            JSONObject jobj = new JSONObject(msg);
            int appId = jobj.optInt("appId", 0);
            long userId = jobj.optLong("userId");
            String token = jobj.optString("token");
            String nickname = jobj.optString("nickname");
            String version = jobj.optString("version");

            PrefUtils.setAppId(QijuApp.getContext(), appId);
            PrefUtils.setUid(QijuApp.getContext(), userId);
            PrefUtils.setNickname(QijuApp.getContext(), nickname);
            PrefUtils.setToken(QijuApp.getContext(), token);

            UserInfo userInfo = new UserInfo();
            userInfo.setAppId(appId);
            userInfo.setUserId(userId);
            userInfo.setToken(token);
            userInfo.setNickname(nickname);
            userInfo.setVersion(version);
            return userInfo;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Expects a top-level JSON array of room objects; "[]" yields an empty list.
     */
    public static List<RoomInfo> parseRoomList(String msg) {
        try {
            JSONArray array = new JSONArray(msg);
            if (array == null) {
                return null;
            }

            List<RoomInfo> roomInfoList = new ArrayList<RoomInfo>();
            for (int i = 0; i < array.length(); i++) {

                // Each element must be an object: a non-object element makes the cast throw, and
                // the whole call returns null rather than a partial list.
                JSONObject jobj = (JSONObject) array.get(i);
                // status and userId default to 0 when absent, and the string fields default to
                // empty.
                int status = jobj.optInt("status", 0);
                long userId = jobj.optLong("userId");
                String mac = jobj.optString("mac");
                String nickname = jobj.optString("nickname");
                String pinyin = jobj.optString("pinyin");
                String version = jobj.optString("version");
                String userTag = jobj.optString("userTag");

                RoomInfo roomInfo = new RoomInfo();
                roomInfo.setStatus(status);
                roomInfo.setUserId(userId);
                roomInfo.setMac(mac);
                roomInfo.setNickname(nickname);
                roomInfo.setPinyin(pinyin);
                roomInfo.setVersion(version);
                roomInfo.setUserTag(userTag);

                roomInfoList.add(roomInfo);
            }
            return roomInfoList;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Parses an update-check reply. forceUpdate is false when the key is missing, and the
     * "message" key is stored through setMsg.
     */
    public static VersionInfo parseVersion(String msg) {

        try {
            VersionInfo versionInfo = new VersionInfo();
            JSONObject jobj = new JSONObject(msg);
            String latestVersion = jobj.optString("latestVersion");
            String url = jobj.optString("url");
            String message = jobj.optString("message");
            boolean forceUpdate = jobj.optBoolean("forceUpdate");

            versionInfo.setLatestVersion(latestVersion);
            versionInfo.setUrl(url);
            versionInfo.setMsg(message);
            versionInfo.setForceUpdate(forceUpdate);
            return versionInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
