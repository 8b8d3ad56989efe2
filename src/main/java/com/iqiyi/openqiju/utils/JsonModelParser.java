/*
 * Converts JSON response text from the server into the app's model objects, lists and simple
 * values. Nearly every string field goes through optTrimmedString, so absent or JSON-null keys
 * fall back to a default and present values are trimmed. The single-object parsers
 * parseUserProfile, parseContact, parseAlias and parseMeeting build one model each, and the list
 * methods call them once per array element. Three user parsers also write the parsed identity into
 * UserPrefs through the app instance, so they must run only after that instance exists. Failures
 * are mostly caught and printed, then reported as null, an empty or partial list, or a zero or
 * empty value, depending on the method.
 */
package com.iqiyi.openqiju.utils;

import android.text.TextUtils;
import android.util.Pair;

import com.renvaza.c.ConferenceInfo;
import com.renvaza.c.SessionInfo;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.AliasInfo;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.ContactInfo2;
import com.iqiyi.openqiju.model.IntPair;
import com.iqiyi.openqiju.model.LiveInfo;
import com.iqiyi.openqiju.model.LiveInfo2;
import com.iqiyi.openqiju.model.MeetingRepeat;
import com.iqiyi.openqiju.model.Participant;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.model.StringTriple;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for JSON response bodies into model instances.
 */
public class JsonModelParser {
    /**
     * Returns defaultValue untrimmed when the key is absent or holds JSON null. Otherwise it
     * converts the stored value to text and trims it, so "  Ann " gives "Ann" and the number 12
     * gives "12".
     */
    public static String optTrimmedString(final JSONObject json, final String key, final String defaultValue) {
        if (json.isNull(key)) {
            return defaultValue;
        }
        String value = json.optString(key, defaultValue);
        if (value != null) {
            return value.trim();
        }
        return value;
    }

    /**
     * Uses "" as the default, so callers get an empty string rather than null for absent or null
     * fields.
     */
    public static String optTrimmedString(final JSONObject json, final String key) {
        return optTrimmedString(json, key, "");
    }

    /**
     * Missing numeric fields fall to 0, except hasPassword, which defaults to 1; an absent
     * hasPassword therefore marks the password as set. Only the exact value 1 turns isQijuContact
     * or hasPassword into true, so 2 gives false.
     */
    public static UserInfo parseUserProfile(final JSONObject obj) {
        String phone = optTrimmedString(obj, "phone");
        int appId = obj.optInt("appId", 0);
        long userId = obj.optLong("userId");
        String token = optTrimmedString(obj, "token");
        String nickname = optTrimmedString(obj, "nickname");
        String version = optTrimmedString(obj, "version");
        String authCookie = optTrimmedString(obj, "authcookie");
        String email = optTrimmedString(obj, "email");
        long imId = obj.optLong("imId");
        String avatar = optTrimmedString(obj, "avatar");
        int status = obj.optInt("status", 0);
        String pinyin = optTrimmedString(obj, "pinyin");
        String userTag = optTrimmedString(obj, "userTag");
        int isQijuContact = obj.optInt("isQijuContact", 0);
        String area = optTrimmedString(obj, "area");
        int hasPassword = obj.optInt("hasPassword", 1);
        UserInfo userInfo = new UserInfo();
        userInfo.setPhone(phone);
        userInfo.setAppId(appId);
        userInfo.setUserId(userId);
        userInfo.setToken(token);
        userInfo.setNickname(nickname);
        userInfo.setVersion(version);
        userInfo.setAuthCookie(authCookie);
        userInfo.setEmail(email);
        // The mail state is -1 for an empty email and 0 otherwise; email cannot be null here
        // because the two-argument optTrimmedString defaults to "".
        userInfo.setMailState(email.isEmpty() ? -1 : 0);
        userInfo.setImId(imId);
        userInfo.setAvatar(avatar);
        userInfo.setStatus(status);
        // The pinyin is derived from the nickname, not taken from the response
        String py = PinyinUtils.toPinyin(nickname, false);
        userInfo.setPinyin(py);
        userInfo.setUserTag(userTag);
        userInfo.setQijuContact(isQijuContact == 1 ? true : false);
        userInfo.setArea(area);
        userInfo.setPasswordSet(hasPassword == 1 ? true : false);
        return userInfo;
    }

    /**
     * Returns null on malformed JSON or any exception thrown while building the profile, and
     * writes nothing to preferences.
     */
    public static UserInfo parseUserProfileJson(String jsonString) {
        UserInfo userInfo = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            userInfo = parseUserProfile(json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    /**
     * Login variant: it adds the isNew flag and persists six fields, where parseAndCacheUser
     * persists four and the two session variants persist five. A parse failure happens before any
     * UserPrefs write, so nothing is stored and null is returned.
     */
    public static UserInfo parseAndSaveLoginUser(String jsonString) {
        UserInfo userInfo = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            userInfo = parseUserProfile(json);
            int isNew = json.optInt("isNew", 0);
            // isNew is read from the raw JSON because parseUserProfile does not look at it; only 1
            // marks a new user.
            userInfo.setNewUser(isNew == 1 ? true : false);
            if (userInfo != null) {
                UserPrefs.saveUserId(QijuApp.getInstance(), userInfo.getUserId());
                UserPrefs.saveToken(QijuApp.getInstance(), userInfo.getToken());
                UserPrefs.saveNickname(QijuApp.getInstance(), userInfo.getNickname());
                UserPrefs.saveAuthCookie(QijuApp.getInstance(), userInfo.getAuthCookie());
                UserPrefs.saveNewUser(QijuApp.getInstance(), userInfo.isNewUser());
                UserPrefs.savePhone(QijuApp.getInstance(), userInfo.getPhone());
            }
            return userInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Persists only user id, token, nickname and auth cookie; the phone and new-user flag in
     * preferences are left as they were.
     */
    public static UserInfo parseAndCacheUser(String jsonString) {
        UserInfo userInfo = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            userInfo = parseUserProfile(json);
            if (userInfo != null) {
                UserPrefs.saveUserId(QijuApp.getInstance(), userInfo.getUserId());
                UserPrefs.saveToken(QijuApp.getInstance(), userInfo.getToken());
                UserPrefs.saveNickname(QijuApp.getInstance(), userInfo.getNickname());
                UserPrefs.saveAuthCookie(QijuApp.getInstance(), userInfo.getAuthCookie());
            }
            return userInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as parseAndCacheUser plus the phone number; the body matches parseAndCacheUserExtended.
     */
    public static UserInfo parseAndCacheUserSession(String jsonString) {
        UserInfo userInfo = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            userInfo = parseUserProfile(json);
            if (userInfo != null) {
                UserPrefs.saveUserId(QijuApp.getInstance(), userInfo.getUserId());
                UserPrefs.saveToken(QijuApp.getInstance(), userInfo.getToken());
                UserPrefs.saveNickname(QijuApp.getInstance(), userInfo.getNickname());
                UserPrefs.saveAuthCookie(QijuApp.getInstance(), userInfo.getAuthCookie());
                UserPrefs.savePhone(QijuApp.getInstance(), userInfo.getPhone());
            }
            return userInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Persists the same five fields as parseAndCacheUserSession and returns null if the text is
     * not a JSON object.
     */
    public static UserInfo parseAndCacheUserExtended(String json) {
        UserInfo user = null;
        try {
            JSONObject obj = new JSONObject(json);
            user = parseUserProfile(obj);
            if (user != null) {
                UserPrefs.saveUserId(QijuApp.getInstance(), user.getUserId());
                UserPrefs.saveToken(QijuApp.getInstance(), user.getToken());
                UserPrefs.saveNickname(QijuApp.getInstance(), user.getNickname());
                UserPrefs.saveAuthCookie(QijuApp.getInstance(), user.getAuthCookie());
                UserPrefs.savePhone(QijuApp.getInstance(), user.getPhone());
            }
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds lightweight RoomInfo entries holding status, id, nickname, version and tag, not full
     * profiles. A single element that is not a JSON object throws ClassCastException, which the
     * generic catch turns into null for the whole list.
     */
    public static List<RoomInfo> parseSimpleUserList(String json) {
        List<RoomInfo> userList = null;
        try {
            JSONArray jsonArr = new JSONArray(json);
            JSONObject obj = null;
            if (jsonArr == null) {
                return userList;
            }
            userList = new ArrayList<RoomInfo>();
            for (int i = 0; i < jsonArr.length(); ++i) {
                obj = (JSONObject) jsonArr.get(i);
                int status = obj.optInt("status", 0);
                long userId = obj.optLong("userId");
                String nickname = optTrimmedString(obj, "nickname");
                String pinyin = optTrimmedString(obj, "pinyin");
                String version = optTrimmedString(obj, "version");
                String userTag = optTrimmedString(obj, "userTag");
                RoomInfo user = new RoomInfo();
                user.setStatus(status);
                user.setUserId(userId);
                user.setNickname(nickname);
                // The pinyin is derived from the nickname, not taken from the response
                String py = PinyinUtils.toPinyin(nickname, false);
                user.setPinyin(py);
                user.setVersion(version);
                user.setUserTag(userTag);
                userList.add(user);
            }
            return userList;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Delegates each element to parseUserProfile, so any user-level defaults (mail state, password
     * flag, pinyin) apply per element; any failure yields null instead of a partial list.
     */
    public static List<UserInfo> parseUserProfileList(String json) {
        List<UserInfo> userList = null;
        try {
            JSONArray jsonArr = new JSONArray(json);
            JSONObject obj = null;
            if (jsonArr == null) {
                return userList;
            }
            userList = new ArrayList<UserInfo>();
            for (int i = 0; i < jsonArr.length(); ++i) {
                obj = (JSONObject) jsonArr.get(i);
                userList.add(parseUserProfile(obj));
            }
            return userList;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each contact is first parsed with its "id" field, and then its user id is replaced by the
     * "uid" field.
     */
    public static List<ContactInfo> parseContactList(String json) {
        List<ContactInfo> contactList = null;
        try {
            JSONArray jsonArr = new JSONArray(json);
            JSONObject obj = null;

            contactList = new ArrayList<ContactInfo>();
            for (int i = 0; i < jsonArr.length(); ++i) {
                obj = (JSONObject) jsonArr.get(i);
                ContactInfo contact = parseContact(obj);
                // A missing uid becomes "-1" and overwrites the id that parseContact read; a
                // non-numeric uid throws NumberFormatException, and the catch then discards the
                // whole list.
                String uid = optTrimmedString(obj, "uid", "-1");
                long value = Long.valueOf(uid).longValue();
                contact.setUserId(value);
                // Status is forced to 1 for every entry regardless of what the response holds.
                contact.setStatus(1);
                contactList.add(contact);
            }
            return contactList;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like parseContactList but with full UserInfo profiles: uid replaces userId, status is forced
     * to 1, and each user is wrapped in a ContactInfo2 item. Any bad element makes the result
     * null.
     */
    public static List<ContactInfo2> parseUserItemList(String json) {
         List<ContactInfo2> contactList = null;
        try {
            JSONArray jsonArr = new JSONArray(json);
            JSONObject obj;
            contactList = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); ++i) {
                obj = (JSONObject) jsonArr.get(i);
                UserInfo contact = parseUserProfile(obj);
                String uid = optTrimmedString(obj, "uid", "-1");
                long value = Long.valueOf(uid);
                contact.setUserId(value);
                contact.setStatus(1);
                ContactInfo2 item = new ContactInfo2(contact);
                contactList.add(item);
            }
            return contactList;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Every integer and long field defaults to 0 when absent, so a record without callAccepted
     * reads as 0. peerIds and peerNames stay as single raw strings, and splitting them is left to
     * the caller.
     */
    public static List<CallRecord> parseCallInfoList(String json) {
        List<CallRecord> callList = null;
        try {
            JSONArray jsonArr = new JSONArray(json);
            JSONObject obj = null;
            if (jsonArr == null) {
                return callList;
            }
            callList = new ArrayList<CallRecord>();
            for (int i = 0; i < jsonArr.length(); ++i) {
                obj = (JSONObject) jsonArr.get(i);
                String callId = optTrimmedString(obj, "callId");
                long userId = obj.optLong("userId");
                String nickname = optTrimmedString(obj, "nickname");
                int initiator = obj.optInt("initiator");
                int groupCall = obj.optInt("groupCall");
                long timestamp = obj.optLong("timestamp");
                long duration = obj.optLong("duration");
                int type = obj.optInt("type");
                int accepted = obj.optInt("callAccepted");
                String peerIds = optTrimmedString(obj, "peerIds");
                String peerNames = optTrimmedString(obj, "peerNames");
                CallRecord call = new CallRecord();
                call.setCallId(callId);
                call.setUserId(userId);
                call.setNickname(nickname);
                call.setPeerIds(peerIds);
                call.setPeerNames(peerNames);
                call.setInitiator(initiator);
                call.setGroupCall(groupCall);
                call.setTimestamp(timestamp);
                call.setDuration(duration);
                call.setType(type);
                call.setCallAccepted(accepted);
                callList.add(call);
            }
            return callList;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * String.split drops trailing empty pieces but keeps inner ones, so "a,,b," gives [a, "", b].
     * A null src throws NullPointerException to the caller.
     */
    public static ArrayList<String> splitToStringList(String src) {
        ArrayList<String> list = new ArrayList<String>();
        String[] result = src.split(",");
        if (result != null) {
            for (int i = 0; i < result.length; i++) {
                list.add(result[i]);
            }
        }
        return list;
    }

    /**
     * A piece that Long.parseLong rejects becomes -20 instead of failing the whole call, so
     * "5,x,7" gives [5, -20, 7]. Surrounding spaces also fail parsing, so "5, 7" gives [5, -20].
     */
    public static ArrayList<Long> splitToLongList(String src) {
        ArrayList<Long> list = new ArrayList<Long>();
        String[] result = src.split(",");
        if (result != null && result.length > 0) {
            for (int i = 0; i < result.length; ++i) {
                try {
                    long value = Long.parseLong(result[i]);
                    list.add(value);
                } catch (Exception e) {
                    long value = -20;
                    list.add(value);
                }
            }
        }
        return list;
    }

    /**
     * Uses Participant only as a carrier for update data: name holds latestVersion, phone the url,
     * email the message, selected the forceUpdate flag, and avatar the md5. Readers must use that
     * same mapping.
     */
    public static Participant parseUpdateInfo(String json) {
        Participant pa = null;
        try {
            pa = new Participant();
            JSONObject obj = new JSONObject(json);
            String version = optTrimmedString(obj, "latestVersion");
            String url = optTrimmedString(obj, "url");
            String message = optTrimmedString(obj, "message");
            // optBoolean yields false when forceUpdate is absent or not a boolean.
            boolean isForce = obj.optBoolean("forceUpdate");
            String md5String = optTrimmedString(obj, "md5");

            pa.setName(version);
            pa.setPhone(url);
            pa.setEmail(message);
            pa.setSelected(isForce);
            pa.setAvatar(md5String);
            return pa;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing "id" gives user id -1. A non-numeric id throws NumberFormatException, which this
     * method does not catch, so each caller decides what happens.
     */
    public static ContactInfo parseContact(JSONObject obj) {
        ContactInfo contact = new ContactInfo();
        int appId = obj.optInt("appId", 0);
        contact.setAppId(appId);
        String nickname = optTrimmedString(obj, "nickname");
        contact.setNickname(nickname);
        contact.setAvatar(optTrimmedString(obj, "avatar"));
        String uid = optTrimmedString(obj, "id", "-1");
        long userId = Long.valueOf(uid).longValue();
        contact.setUserId(userId);
        contact.setEmail(optTrimmedString(obj, "email"));
        contact.setPhone(optTrimmedString(obj, "phone"));
        contact.setImId(obj.optLong("imId"));
        int isQijuContact = obj.optInt("isQijuContact", 0);
        contact.setQijuContact(isQijuContact == 1 ? true : false);
        // The pinyin is derived from the nickname, not taken from the response
        String py = PinyinUtils.toPinyin(nickname, false);
        contact.setPinyin(py);
        return contact;
    }

    public static List<ContactInfo> parseContactListJson(String json) {
        List<ContactInfo> contactList = null;
        try {
            JSONArray jsonArr = new JSONArray(json);
            if (jsonArr == null) {
                return contactList;
            }
            contactList = new ArrayList<ContactInfo>();
            for (int i = 0; i < jsonArr.length(); ++i) {
                // A non-object element or a bad id throws inside the loop; the generic catch turns
                // that into null for the whole list.
                JSONObject obj = (JSONObject) jsonArr.get(i);
                contactList.add(parseContact(obj));
            }
            return contactList;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only JSONException is caught here, so a NumberFormatException from a non-numeric id reaches
     * the caller instead of producing null.
     */
    public static ContactInfo parseContactJson(String json) {
        ContactInfo contact = null;
        try {
            JSONObject obj = new JSONObject(json);
            contact = parseContact(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Any failure in one element makes the whole result null rather than a partial list.
     */
    public static List<AliasInfo> parseAliasList(String json) {
        try {
            JSONArray jsonArr = new JSONArray(json);
            List<AliasInfo> aliasList = new ArrayList<AliasInfo>();
            for (int i = 0; i < jsonArr.length(); ++i) {
                JSONObject obj = (JSONObject) jsonArr.get(i);
                aliasList.add(parseAlias(obj));
            }
            return aliasList;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The id is read with optInt and falls back to 0 when absent; the alias pinyin is computed
     * from the trimmed alias text.
     */
    public static AliasInfo parseAlias(JSONObject obj) {
        AliasInfo info = new AliasInfo();
        int uid = obj.optInt("id", 0);
        info.setUid(uid);
        String alias = optTrimmedString(obj, "alias");
        info.setAlias(alias);
        String pinyin = PinyinUtils.toPinyin(alias, false);
        info.setAliasPinyin(pinyin);
        return info;
    }

    /**
     * The array sits under "result". optString returns the text of an embedded array, and that
     * text is parsed again, so both a real array and a string holding array JSON work. A missing
     * result gives "", which fails to parse and leaves the list empty.
     */
    public static List<LiveInfo2> parseCallRecordList(String json) {
        List<LiveInfo2> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                LiveInfo2 call = new LiveInfo2();
                // getJSONObject throws on a non-object element; the catch then returns the entries
                // built so far as a partial list.
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                long startTime = jsonObj.optLong("ct");
                call.setStartTime(startTime);
                String title = optTrimmedString(jsonObj, "li");
                call.setTitle(title);
                String host = optTrimmedString(jsonObj, "pu");
                call.setHost(host);
                String desc = optTrimmedString(jsonObj, "pn");
                call.setDescription(desc);
                String statusName = optTrimmedString(jsonObj, "ps");
                call.setStatusByName(statusName);
                long endTime = jsonObj.optLong("qd");
                call.setEndTime(endTime);
                long createTime = jsonObj.optLong("st");
                call.setCreateTime(createTime);
                long updateTime = jsonObj.optLong("et");
                call.setUpdateTime(updateTime);
                String reasonCode = optTrimmedString(jsonObj, "sr");
                call.setReasonCode(reasonCode);
                long sequence = jsonObj.optLong("ud");
                call.setSequence(sequence);
                int viewers = jsonObj.optInt("rs");
                call.setViewers((int) viewers);
                String cover = optTrimmedString(jsonObj, "uu");
                call.setCover(cover);
                int bitrate = jsonObj.optInt("le");
                call.setBitrate(bitrate);
                int resolution = jsonObj.optInt("os");
                call.setResolution(resolution);
                String streamUrl = optTrimmedString(jsonObj, "pd");
                call.setStreamUrl(streamUrl);
                long duration = jsonObj.optLong("cd");
                call.setDuration(duration);
                String replayUrl = optTrimmedString(jsonObj, "ld");
                call.setReplayUrl(replayUrl);
                list.add(call);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * When "sl" is absent or blank after trimming, the pair is ("", 0) even if "at" is present.
     * Malformed JSON yields null rather than a pair.
     */
    public static Pair<String, Long> parseStatusPair(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String status = optTrimmedString(jsonObject, "sl");
            long time = jsonObject.optLong("at");

            Pair<String, Long> pair;
            if (!TextUtils.isEmpty(status)) {
                pair = new Pair<>(status, time);
            } else {
                pair = new Pair<>("", 0L);
            }
            return pair;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 both for malformed JSON and for a missing "st" field, so callers cannot tell the
     * two apart.
     */
    public static long parseServerTimestamp(String json) {
        long timestamp = 0L;
        try {
            JSONObject jsonObject = new JSONObject(json);
            timestamp = jsonObject.optLong("st");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Unlike the other parsers, it uses plain optString, so values are not trimmed; absent keys
     * give empty strings. No exception is caught because the object is already parsed.
     */
    public static StringTriple parsePadInfo(JSONObject jsonObject) {
        StringTriple padInfo = new StringTriple();
        padInfo.setFirst(jsonObject.optString("pad_id"));
        padInfo.setSecond(jsonObject.optString("pad_url"));
        padInfo.setThird(jsonObject.optString("session_id"));
        return padInfo;
    }

    /**
     * Only the first array element is read. An empty array, a missing url or an empty url all
     * return null, so callers need only a null check.
     */
    public static String parseFirstUrl(String json) {
        String url = null;
        try {
            JSONArray jsonArry = new JSONArray(json);
            if (jsonArry.length() > 0) {
                JSONObject jsonObj = jsonArry.getJSONObject(0);
                url = jsonObj.optString("url");
                if (TextUtils.isEmpty(url)) {
                    url = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Only audioOnly equal to 1 selects "audio"; absent or any other value selects "video".
     * Returns null only when the text is not a JSON object.
     */
    public static ConferenceInfo parseConferenceInfo(String json) {
        ConferenceInfo confInfo = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            String confId = jsonObj.optString("ConferenceID");
            String mediaType;
            if (jsonObj.optInt("audioOnly") == 1) {
                mediaType = "audio";
            } else {
                mediaType = "video";
            }
            confInfo = new ConferenceInfo(confId, mediaType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return confInfo;
    }

    /**
     * A missing SessionType becomes 0 and a missing SessionID becomes an empty string; null comes
     * back only for malformed JSON.
     */
    public static SessionInfo parseSessionInfo(String json) {
        SessionInfo session = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            String sessionId = jsonObj.optString("SessionID");
            int sessionType = jsonObj.optInt("SessionType");
            session = new SessionInfo(sessionId, sessionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return session;
    }

    /**
     * Only JSONException is caught, so a non-object element throws ClassCastException to the
     * caller instead of yielding null.
     */
    public static List<BookedMeeting> parseMeetingList(String json) {
        try {
            JSONArray jsonArr = new JSONArray(json);
            List<BookedMeeting> meetingList = new ArrayList<BookedMeeting>();
            for (int i = 0; i < jsonArr.length(); ++i) {
                JSONObject obj = (JSONObject) jsonArr.get(i);
                meetingList.add(parseMeeting(obj));
            }
            return meetingList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static BookedMeeting parseMeeting(JSONObject obj) {
        long uid = obj.optLong("uid");
        long initiator = obj.optLong("initiator");
        String nickname = optTrimmedString(obj, "nickname");
        String usId = optTrimmedString(obj, "usid");
        String topic = optTrimmedString(obj, "topic");
        String roomId = optTrimmedString(obj, "roomId");
        String sessionId = optTrimmedString(obj, "sessionId");
        int type = obj.optInt("type");
        int access = obj.optInt("access");
        long startTime = obj.optLong("start");
        long endTime = obj.optLong("end");
        int notifyStatus = obj.optInt("notifyStatus");
        // The members array is kept as its JSON text in attendees; when it is absent, setAttendees
        // is never called and the model keeps its own default.
        JSONArray jsonArr = obj.optJSONArray("members");
        String repeatId = optTrimmedString(obj, "repeatedId");
        long repeatEndTime = obj.optLong("repeatedEndTime");
        String repeatType = optTrimmedString(obj, "repeatedType");
        BookedMeeting bm = new BookedMeeting();
        bm.setUid(uid);
        bm.setInitiator(initiator);
        bm.setNickname(nickname);
        bm.setUsId(usId);
        bm.setTopic(topic);
        bm.setRoomId(roomId);
        bm.setSessionId(sessionId);
        bm.setType(type);
        bm.setNotifyStatus(notifyStatus);
        bm.setAccess(access);
        bm.setStartTime(startTime);
        bm.setEndTime(endTime);
        String attendees = null;
        if (jsonArr != null) {
            attendees = jsonArr.toString();
            bm.setAttendees(attendees);
        }
        bm.setRepeatId(repeatId);
        bm.setRepeatEndTime(repeatEndTime);
        bm.setRepeatType(repeatType);
        return bm;
    }

    /**
     * Returns "" for malformed JSON and for a missing or null url, so the result is never null.
     */
    public static String parseUrlField(String json) {
        String result = "";
        try {
            JSONObject jsonObj = new JSONObject(json);
            result = optTrimmedString(jsonObj, "url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String parseUsid(String json) {
        String result = "";
        try {
            JSONObject jsonObj = new JSONObject(json);
            result = optTrimmedString(jsonObj, "usid", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The initiator is returned as text, so a numeric value such as 42 comes back as "42".
     */
    public static String parseInitiator(String json) {
        String result = "";
        try {
            JSONObject jsonObj = new JSONObject(json);
            result = optTrimmedString(jsonObj, "initiator", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * optString converts non-string elements to their text, so [1, "a"] gives ["1", "a"];
     * malformed input gives null.
     */
    public static List<String> parseStringList(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.optString(i);
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each of the five fields falls back to "" when absent, so only malformed JSON makes the
     * result null.
     */
    public static LiveInfo parseStreamInfo(String jsonString) {

        try {
            JSONObject json = new JSONObject(jsonString);
            LiveInfo info = new LiveInfo();
            String pushurl = "";
            pushurl = optTrimmedString(json, "push_url", pushurl);
            info.setPushUrl(pushurl);

            String hlsid = "";
            hlsid = optTrimmedString(json, "hlsid", hlsid);
            info.setHlsId(hlsid);

            String authCode = "";
            authCode = optTrimmedString(json, "auth_code", authCode);
            info.setAuthCode(authCode);

            String play_url = "";
            play_url = optTrimmedString(json, "hls_url", play_url);
            info.setHlsUrl(play_url);

            String stream_name = "";
            stream_name = optTrimmedString(json, "stream_name", stream_name);
            info.setStreamName(stream_name);
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * push_uid falls back to 0 when absent; the string fields fall back to "".
     */
    public static LiveInfo parseRtmpStreamInfo(String jsonString) {

        try {
            JSONObject json = new JSONObject(jsonString);
            LiveInfo info = new LiveInfo();
            String hls_url = "";
            hls_url = optTrimmedString(json, "hls_url", hls_url);
            info.setHlsUrl(hls_url);
            String rtmp_url = "";
            rtmp_url = optTrimmedString(json, "rtmp_url", rtmp_url);
            info.setRtmpUrl(rtmp_url);

            long pushUid = 0;
            pushUid = json.optLong("push_uid");
            info.setPushUid(pushUid);

            String conference = "";
            conference = optTrimmedString(json, "conference", conference);
            info.setConference(conference);

            String hlsid = "";
            hlsid = optTrimmedString(json, "hlsid", hlsid);
            info.setHlsId(hlsid);

            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * key maps to repeatType, zhName to remark and enName to label. Malformed JSON gives an empty
     * list, and a JSONException partway through keeps the entries already added.
     */
    public static List<MeetingRepeat> parseI18nEntries(String json) {
        List<MeetingRepeat> ret = new ArrayList<MeetingRepeat>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                // The cast is outside the caught JSONException, so a non-object element throws
                // ClassCastException to the caller.
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                MeetingRepeat item = new MeetingRepeat();
                String key = optTrimmedString(jsonObj, "key");
                item.setRepeatType(key);
                String zhName = optTrimmedString(jsonObj, "zhName");
                item.setRemark(zhName);
                String enName = optTrimmedString(jsonObj, "enName");
                item.setLabel(enName);
                ret.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * first holds pwErrNum and second holds retryNum. Both stay at whatever IntPair starts with
     * when the text is malformed, and become 0 when a field is missing.
     */
    public static IntPair parsePasswordRetryInfo(String json) {
        IntPair info = new IntPair();
        try {
            JSONObject jsonObj = new JSONObject(json);
            int errNum = jsonObj.optInt("pwErrNum", 0);
            info.setFirst(errNum);
            int retryNum = jsonObj.optInt("retryNum", 0);
            info.setSecond(retryNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
}
