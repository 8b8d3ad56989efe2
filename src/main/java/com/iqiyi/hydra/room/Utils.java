/*
 * Creates conference rooms, issues join tokens and lists room users by calling the conference
 * server's manager URL. Each public three-way method uses authNeeded to pick one of two paths. The
 * signed path posts or gets JSON through ManagerClient, with resources ending in a slash. The
 * unsigned path uses the Apache HttpClient with form-encoded bodies and resources without the
 * slash. The signed path signs with the user ID kept by HydraSessionStore and the "hydraToken"
 * preference. Failures on either path are printed or logged and come back as null rather than as
 * exceptions.
 */
package com.iqiyi.hydra.room;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.conference.Room;
import com.renvaza.api.RtcConfig;
import com.renvaza.common.HydraSessionStore;
import com.renvaza.common.PreferenceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RoomUtils
 */

public class Utils {

    private static final String TAG = "RoomUtils";

    /**
     * The conference server's manager URL: the one setting "conference.server" (a URL ending with
     * '/'), else the SDK's configured address.
     */
    private static String mcuServerUrl() {
        // A set system property overrides the SDK address for every request in this class.
        return System.getProperty("conference.server", RtcConfig.getInstance().getMcuServerUrl());
    }

    /**
     * 创建房间
     */
    public static Room createRoom(Context context, String roomName, boolean authNeeded, @Nullable Map<String, Object> options) {
        Room room = null;
        // The signed branch also forwards options; the unsigned branch sends only the name and
        // drops them.
        if (authNeeded) {
            room = createRoom(context, roomName, options);
        } else {
            room = createRoomWithoutAuth(roomName);
        }
        return room;
    }

    /**
     * 获取token
     */
    public static String getRoomToken(Context context, String roomId, String username, boolean authNeeded) {
        String token = null;
        // Both branches return the server's raw response text, which the caller has to parse, or
        // null on failure.
        if (authNeeded) {
            token = getRoomToken(context, roomId, username);
        } else {
            token = getRoomTokenWithoutAuth(roomId, username);
        }
        return token;
    }

    /**
     * 获取房间所有用户
     */
    public static String getRoomUsers(Context context, String roomId, boolean authNeeded) {
        String users = null;
        // Returns the raw user list text from getUsers for the room, or null when the request
        // fails.
        if (authNeeded) {
            users = getRoomUsers(context, roomId);
        } else {
            users = getRoomUsersWithoutAuth(roomId);
        }
        return users;
    }

    /**
     * 获取token
     */
    public static String getRoomToken(Context context, String roomId, String username) {
        // Credentials are read on every call, so a changed user ID or stored token takes effect on
        // the next request.
        ManagerClient client = new ManagerClient(mcuServerUrl(), "Paopao", HydraSessionStore.getHydraUid(context), PreferenceUtils.getString(context, "hydraToken", ""));

        JSONObject json = new JSONObject();
        try {
            json.put("room", roomId);
            json.put("username", username);
            // Every token is requested with the presenter role.
            json.put("role", "presenter");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = null;
        try {
            // The result is null when send throws; a 200 reply with an empty body yields an empty
            // string instead.
            result = client.send("POST", json, "createToken/");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Room createRoom(Context context, String roomName, @Nullable Map<String, Object> options) {
        Room room = null;
        ManagerClient client = new ManagerClient(mcuServerUrl(), "Paopao", HydraSessionStore.getHydraUid(context), PreferenceUtils.getString(context, "hydraToken", ""));

        JSONObject json = new JSONObject();

        try {
            json.put("name", roomName);
            // Each option is copied into a nested options object, so a null map leaves that key
            // out of the request.
            if (options != null) {
                JSONObject jsonOptions = new JSONObject();
                for (Map.Entry<String, Object> entry : options.entrySet()) {
                    jsonOptions.put(entry.getKey(), entry.getValue());
                }
                json.put("options", jsonOptions);
            }
            Log.d("Utils", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // room is still null here, so a JSON failure returns null before any request is made.
            return room;
        }

        String result = null;
        try {
            result = client.send("POST", json, "createRoom/");
        } catch (IOException e) {
            e.printStackTrace();
            return room;
        }

        // An empty reply leaves room null; a reply that is not valid JSON, or that Room rejects,
        // is printed and also gives null.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jobj = new JSONObject(result);
                room = new Room(jobj);
                Log.d(TAG, "roomId = " + room.getId());
            } catch (WoogeenException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return room;
    }

    public static String getRoomUsers(Context context, String roomId) {
        ManagerClient client = new ManagerClient(mcuServerUrl(), "Paopao", HydraSessionStore.getHydraUid(context), PreferenceUtils.getString(context, "hydraToken", ""));

        String result = null;
        try {
            // This is a GET with a null body, so send writes nothing and the room ID goes straight
            // into the path.
            result = client.send("GET", null, "getUsers/" + roomId);
            Log.d(TAG, "Users = " + result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Room createRoomWithoutAuth(String roomName) {
        // A null or empty name is refused before any network call.
        if (TextUtils.isEmpty(roomName)) {
            Log.e(TAG, "createRoom roomname is null");
            return null;
        }
        Log.d(TAG, "roomName = " + roomName);
        HttpClient httpClient = new DefaultHttpClient();
        // The name is sent as a URL-encoded form field rather than as JSON.
        HttpPost httpPost = new HttpPost(mcuServerUrl() + "createRoom");
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
        nameValuePair.add(new BasicNameValuePair("name", roomName));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpResponse response = null;
        try {
            // response stays null if execute throws, which the status check below treats like a
            // non-200 reply.
            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            try {
                // The body is decoded as UTF-8 and must be room JSON that Room accepts; any parse
                // or read error falls through to the null return.
                String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jobj = new JSONObject(responseStr);
                Room room = new Room(jobj);
                Log.d(TAG, "roomId = " + room.getId());
                return room;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (WoogeenException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static String getRoomTokenWithoutAuth(String roomId, String username) {
        // The room ID must be non-empty; the username is sent as given.
        if (TextUtils.isEmpty(roomId)) {
            Log.e(TAG, "postToken roomId is null");
            return null;
        }
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(mcuServerUrl() + "createToken");
        // These are the same three fields as the signed token request, form-encoded, with the role
        // fixed to presenter.
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(3);
        nameValuePair.add(new BasicNameValuePair("room", roomId));
        nameValuePair.add(new BasicNameValuePair("username", username));
        nameValuePair.add(new BasicNameValuePair("role", "presenter"));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            try {
                // The token is returned as the raw response body.
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static String getRoomUsersWithoutAuth(String roomId) {
        if (TextUtils.isEmpty(roomId)) {
            Log.e(TAG, "getRoomUsers roomId is null");
            return null;
        }
        HttpClient httpClient = new DefaultHttpClient();
        // roomId is appended to the path unencoded, as on the signed path.
        HttpGet httpGet = new HttpGet(mcuServerUrl() + "getUsers/" + roomId);
        HttpResponse response = null;
        try {
            response = httpClient.execute(httpGet);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only a 200 response is read; any other status or a failed execute gives null.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            try {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
