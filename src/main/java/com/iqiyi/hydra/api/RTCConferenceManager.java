/*
 * Fetches a session ID or a conference ID from configured HTTP endpoints and reports it through a
 * two-method callback. Each call checks its arguments and builds a query string with appendParams
 * from a URL held in the RTCConfig singleton. In qijupro mode it also adds the app ID, the stored
 * hydra user ID and the auth cookie. The GET request and JSON parsing run on a fresh thread, so
 * success and network or parse errors reach the callback on that thread. Argument errors are
 * reported synchronously on the caller's thread.
 */
package com.iqiyi.hydra.api;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.hydra.utils.HttpUtils;
import com.iqiyi.hydra.utils.PPPrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RTCConferenceManager {
    public static final String TAG = "RTCConferenceManager";

    /**
     * Every method here uses Result = String and reports each request through one of these two
     * methods.
     */
    public interface UIResponseCallback<Result> {
        void uiCallback(Context context, Result result);
        void uiCallbackError(Context context, String error);
    }

    /**
     * Requests the session for a room and two user IDs. All three must be non-empty; otherwise
     * uiCallbackError fires at once and no thread is started.
     */
    public static void getSessionID(final Context context, String room, String uid1, String uid2, final UIResponseCallback<String> callback) {
        if (TextUtils.isEmpty(room) || TextUtils.isEmpty(uid1) || TextUtils.isEmpty(uid2)) {
            callback.uiCallbackError(context, "get session ID, params error.");
        } else {
            Bundle params = new Bundle();
            params.putString("room", room);
            params.putString("uid1", uid1);
            params.putString("uid2", uid2);
            // Credentials are added only when the configured mode equals QIJUPRO_MODE; a null or
            // any other mode sends just the room and user IDs.
            if (RTCConfig.QIJUPRO_MODE.equals(RTCConfig.getInstance().getSessionMode())) {
                String appId = RTCConfig.getInstance().getAppId();
                String userId = PPPrefUtils.getHydraUid(context);
                String authcookie = RTCConfig.getInstance().getAuthcookie();
                // A missing credential stops the request before any URL is built. The return is
                // needed because this branch sits inside the outer else and would otherwise fall
                // through to the fetch.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(authcookie)) {
                    callback.uiCallbackError(context, "get session ID, params error.");
                    return;
                } else {
                    params.putString("appId", appId);
                    params.putString("id", userId);
                    params.putString("authcookie", authcookie);
                }
            }

            final String url = appendParams(RTCConfig.getInstance().getSessionFetchUrl(), params);
            // the full URL may carry the auth cookie, so only the base URL is logged
            Log.i(TAG, "[HTTP] getSessionID, URL: " + RTCConfig.getInstance().getSessionFetchUrl());

            // Each call starts its own thread, and the callbacks below run on it, not on the main
            // thread.
            new Thread(new Runnable() {
                public void run() {
                    String response = HttpUtils.doGetRequestForString(url);
                    // A null from HttpUtils is reported as "response is null", separately from a
                    // server reply that carries a non-200 code.
                    if (response != null) {
                        try {
                            JSONObject jResponse = new JSONObject(response);
                            // A body without an integer code field throws JSONException and is
                            // reported as a parse error rather than as a failed fetch.
                            int code = jResponse.getInt("code");
                            if (code == 200) {
                                Log.i(TAG, "[HTTP] getSessionID, response: " + response);
                                // The data field is read as text and parsed again into an object.
                                // Its SessionID key must be present, or the JSON error path runs.
                                JSONObject jData = new JSONObject(jResponse.getString("data"));

                                String sessionID = jData.getString("SessionID");
                                callback.uiCallback(context, sessionID);
                            } else {
                                callback.uiCallbackError(context, "fail to get session ID.");
                            }
                        } catch (JSONException e) {
                            callback.uiCallbackError(context, "json parse error.");
                        }
                    } else {
                        callback.uiCallbackError(context, "response is null.");
                    }
                }
            }).start();
        }
    }

    /**
     * Same flow as the three-argument overload, but the query carries only the room plus any
     * qijupro credentials.
     */
    public static void getSessionID(final Context context, String room, final UIResponseCallback<String> callback) {
        if (TextUtils.isEmpty(room)) {
            callback.uiCallbackError(context, "get session ID, params error.");
        } else {
            Bundle params = new Bundle();
            params.putString("room", room);
            if (RTCConfig.QIJUPRO_MODE.equals(RTCConfig.getInstance().getSessionMode())) {
                String appId = RTCConfig.getInstance().getAppId();
                String userId = PPPrefUtils.getHydraUid(context);
                String authcookie = RTCConfig.getInstance().getAuthcookie();
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(authcookie)) {
                    callback.uiCallbackError(context, "get session ID, params error.");
                    return;
                } else {
                    params.putString("appId", appId);
                    params.putString("id", userId);
                    params.putString("authcookie", authcookie);
                }
            }

            final String url = appendParams(RTCConfig.getInstance().getSessionFetchUrl(), params);
            // the full URL may carry the auth cookie, so only the base URL is logged
            Log.i(TAG, "[HTTP] getSessionID, URL: " + RTCConfig.getInstance().getSessionFetchUrl());

            new Thread(new Runnable() {
                public void run() {
                    String response = HttpUtils.doGetRequestForString(url);
                    if (response != null) {
                        try {
                            JSONObject jResponse = new JSONObject(response);
                            int code = jResponse.getInt("code");
                            if (code == 200) {
                                Log.i(TAG, "[HTTP] getSessionID, response: " + response);
                                JSONObject jData = new JSONObject(jResponse.getString("data"));

                                String sessionID = jData.getString("SessionID");
                                callback.uiCallback(context, sessionID);
                            } else {
                                callback.uiCallbackError(context, "fail to get session ID.");
                            }
                        } catch (JSONException e) {
                            callback.uiCallbackError(context, "json parse error.");
                        }
                    } else {
                        callback.uiCallbackError(context, "response is null.");
                    }
                }
            }).start();
        }
    }

    /**
     * Turns a session ID from getSessionID into a conference ID. The session is sent as the
     * session query parameter, and the same mode and credential rules apply.
     */
    public static void getConferenceID(final Context context, String sessionID, final UIResponseCallback<String> callback) {
        if (TextUtils.isEmpty(sessionID)) {
            callback.uiCallbackError(context, "get conference ID, params error.");
        } else {
            Bundle params = new Bundle();
            params.putString("session", sessionID);
            if (RTCConfig.QIJUPRO_MODE.equals(RTCConfig.getInstance().getSessionMode())) {
                String appId = RTCConfig.getInstance().getAppId();
                String userId = PPPrefUtils.getHydraUid(context);
                String authcookie = RTCConfig.getInstance().getAuthcookie();
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(authcookie)) {
                    callback.uiCallbackError(context, "get conference ID, params error.");
                    return;
                } else {
                    params.putString("appId", appId);
                    params.putString("id", userId);
                    params.putString("authcookie", authcookie);
                }
            }

            final String url = appendParams(RTCConfig.getInstance().getConferenceFetchUrl(), params);
            // the full URL may carry the auth cookie, so only the base URL is logged
            Log.i(TAG, "[HTTP] getConferenceID, URL: " + RTCConfig.getInstance().getConferenceFetchUrl());

            new Thread(new Runnable() {
                public void run() {
                    // Runs on the new thread; a null reply, a non-200 code and a parse failure
                    // each get their own error message below.
                    String response = HttpUtils.doGetRequestForString(url);
                    if (response != null) {
                        try {
                            JSONObject jResponse = new JSONObject(response);
                            int code = jResponse.getInt("code");
                            if (code == 200) {
                                Log.i(TAG, "[HTTP] getConferenceID, response: " + response);
                                JSONObject jData = new JSONObject(jResponse.getString("data"));

                                // The reply's data object must carry ConferenceID; otherwise the
                                // parse-error message is sent.
                                String conferenceID = jData.getString("ConferenceID");
                                callback.uiCallback(context, conferenceID);
                            } else {
                                callback.uiCallbackError(context, "fail to get conference ID.");
                            }
                        } catch (JSONException e) {
                            callback.uiCallbackError(context, "json parse error.");
                        }
                    } else {
                        callback.uiCallbackError(context, "response is null.");
                    }
                }
            }).start();
        }
    }

    /**
     * Builds url, then a '?', then the UTF-8 form-encoded params. url must not be null because
     * endsWith is called on it, so the fetch URLs must be set in RTCConfig before any request.
     */
    public static String appendParams(String url, @NonNull  Bundle params) {
        if (!params.isEmpty() && !url.endsWith("?")) {
            url += '?';
        }
        if (params.isEmpty()) {
            url += '?';
        }
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        for (String key : params.keySet()) {
            args.add(new BasicNameValuePair(key, params.getString(key)));
        }
        // URLEncodedUtils joins the pairs with '&' and form-encodes keys and values, so a room of
        // "a b" is sent as room=a+b.
        url += URLEncodedUtils.format(args, "UTF-8");

        return url;
    }
}
