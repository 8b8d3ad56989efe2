/*
 * Keeps one client's signaling channel to a conference server. connect parses a JSON token for
 * host and security, then starts a Looper thread that builds the socket and registers one handler
 * per server event. On each connect event the client either logs in with the token or, once it has
 * joined, logs back in with the stored reconnection ticket. Server events are parsed from JSON and
 * passed to a single Listener, which the constructor takes from the ConferenceClient. A Timer
 * guarded by timerLock refreshes the reconnection ticket before it expires, and handleDisconnect
 * clears all session state.
 */
package com.intel.webrtc.participant;

import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import com.intel.webrtc.base.CameraStream;
import com.intel.webrtc.base.ScreenStream;
import com.intel.webrtc.base.Stream;
import com.renvaza.core.log.Logger2;
import com.intel.webrtc.base.ConferenceException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import a.a.b.a_2;
import a.a.b.b_2;
import a.a.b.e_2;
import a.a.c.a_2.a_3;

/**
 * Not thread-safe as a whole: handlers run on the socket's threads, ticket refresh runs on the
 * Timer thread, and the emit methods run on whatever thread calls them; only refreshTimer is
 * guarded, by timerLock.
 */
class SocketClient {
    /**
     * Created again on every connect event and cancelled and set to null on disconnect; null means
     * no ticket refresh may be scheduled. Every access is under timerLock because connect and
     * disconnect handlers and the Timer's own thread all touch it.
     */
    private Timer refreshTimer;
    private final Object timerLock;
    private Listener listener = null;
    /**
     * Parsed in connect; "host" and "secure" are read there, and the whole object is sent as the
     * first login payload.
     */
    private JSONObject token;
    private e_2 socket;
    /**
     * Latest ticket from login, relogin or refresh; relogin sends it back after the socket
     * reconnects.
     */
    private String reconnectionTicket;
    /**
     * Only dropHandler reads this; it sets reconnectAttempts past 1 so the next reconnecting event
     * does not notify.
     */
    private final int maxReconnectAttempts = 5;
    /**
     * Counts reconnecting events since the last connect or disconnect; connectHandler and
     * handleDisconnect reset it to 0.
     */
    private int reconnectAttempts = 0;
    /**
     * True only after a token login succeeds; connectHandler uses it to choose between login and
     * relogin, and handleDisconnect clears it.
     */
    private boolean inConference = false;

    /**
     * Example: three reconnecting events in a row while in a conference raise the count to 1, 2,
     * then 3, and onReconnecting fires only at 1. Before a login succeeds, nothing is reported.
     */
    private a_3 reconnectingHandler = new a_3() {
        @Override
        public void a(Object... args) {
            Logger2.logDebug("WooGeen-SocketClient", "Socket event reconnecting");
            reconnectAttempts++;
            if (inConference && reconnectAttempts == 1) {
                listener.onReconnecting();
            }
        }
    };
    /**
     * A socket disconnect ends the session at once: state is cleared and the listener gets
     * onDisconnected.
     */
    private a_3 disconnectHandler = new a_3() {
        @Override
        public void a(Object... args) {
            Logger2.logDebug("WooGeen-SocketClient", "Socket event disconnect");
            handleDisconnect();
        }
    };
    /**
     * The listener sees onError with the first argument as text, or an empty string when there is
     * none, then onDisconnected through handleDisconnect.
     */
    private a_3 connectErrorHandler = new a_3() {
        @Override
        public void a(Object... args) {
            String message = getArgString(0, args);
            Logger2.logDebug("WooGeen-SocketClient", "Socket event connection error: " + message);
            listener.onError("Socket.IO connected failed: " + message);
            handleDisconnect();
        }
    };
    /**
     * Runs on the first connect and again after every reconnection.
     */
    private a_3 connectHandler = new a_3() {
        @Override
        public void a(Object... args) {
            Logger2.logDebug("WooGeen-SocketClient", "Socket event connect");
            reconnectAttempts = 0;
            // Replacing the timer cancels any refresh still pending from an earlier session, and
            // gives scheduleTicketRefresh a live timer to schedule on.
            synchronized (timerLock) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                refreshTimer = new Timer();
            }
            // First connect sends the token; a later connect while still in the conference sends
            // the stored ticket instead.
            if (!inConference) {
                loginWithToken();
            } else {
                relogin();
            }
        }
    };
    /**
     * Expects a JSON string holding "streamId"; that stream is reported as failed, and a payload
     * without it is only printed.
     */
    private a_3 connectionFailedHandler = new a_3() {
        @Override
        public void a(Object... args) {
            Logger2.logDebug("WooGeen-SocketClient", "Socket event connection failed");
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient",
                        "connection_failed callback replied with unexpected message.");
                return;
            }
            try {
                JSONObject response = new JSONObject(getArgString(0, args));
                String streamId = response.getString("streamId");
                listener.onStreamError(streamId, "Server reported error.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Example: the next reconnecting event raises the count from 5 to 6, not to 1, so
     * onReconnecting is not called. The count goes back to 0 only on connect or disconnect.
     */
    private a_3 dropHandler = new a_3() {
        @Override
        public void a(Object... args) {
            reconnectAttempts = maxReconnectAttempts;
        }
    };
    /**
     * Forwards server-relayed session messages; "mess" is required and a missing key drops the
     * message through the catch.
     */
    private a_3 signalingMessageHandler = new a_3() {

        @Override
        public void a(Object... args) {
            try {
                if (args == null || args[0] == null) {
                    Logger2.logError("WooGeen-SocketClient",
                            "signaling_message_erizo callback replied with unexpected message.");
                    return;
                }
                JSONObject msg = new JSONObject(getArgString(0, args));
                Logger2.logDebug("WooGeen-SocketClient", "Receive signaling_message : " + msg);
                // A message holding "streamId" belongs to a stream session; otherwise "peerId"
                // names the session. The flag reaches the listener as its interOp argument.
                boolean sessionTypeIsStreamId = msg.has("streamId");
                String sessionId = msg.getString(sessionTypeIsStreamId ? "streamId" : "peerId");
                String signalMsg = msg.getString("mess");
                listener.onSignalingMessage(sessionTypeIsStreamId, sessionId, signalMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Reports a departure along with the server's current count and roster; "user" is required.
     */
    private a_3 userLeaveHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "client leave callback replied with unexpected message.");
                return;
            }
            JSONObject response;
            try {
                response = new JSONObject(getArgString(0, args));
                Logger2.logDebug("WooGeen-SocketClient", "ClientLeave Receive event: " + response.toString());
                JSONObject jsUser = response.getJSONObject("user");

                // ParticipantInfo may throw ConferenceException; this inner catch drops the event
                // without notifying the listener.
                try {
                    ParticipantInfo user = new ParticipantInfo(jsUser);
                    List<ParticipantInfo> users = new ArrayList<>();
                    JSONArray jsUsers = response.optJSONArray("users");
                    // userCount is 0 when missing, and the list stays empty when "users" is
                    // absent.
                    int userCount = response.optInt("userCount");
                    if (jsUsers != null) {
                        for (int i = 0; i < jsUsers.length(); i++) {
                            JSONObject jsUser1 = jsUsers.getJSONObject(i);
                            users.add(new ParticipantInfo(jsUser1));
                        }
                    }
                    listener.onUserLeft(user, userCount, users);

                } catch (ConferenceException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Same payload as user_leave, but a ConferenceException is caught by the outer try, with the
     * same effect: the event is dropped.
     */
    private a_3 userJoinHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "client join callback replied with unexpected message.");
                return;
            }
            JSONObject response;
            try {
                response = new JSONObject(getArgString(0, args));
                Logger2.logDebug("WooGeen-SocketClient", "ClientJoin Receive event: " + response.toString());
                JSONObject jsUser = response.getJSONObject("user");
                ParticipantInfo user = new ParticipantInfo(jsUser);
                int userCount = response.optInt("userCount");
                List<ParticipantInfo> users = new ArrayList<>();
                JSONArray jsUsers = response.optJSONArray("users");
                if (jsUsers != null) {
                    for (int i = 0; i < jsUsers.length(); i++) {
                        JSONObject jsUser1 = jsUsers.getJSONObject(i);
                        users.add(new ParticipantInfo(jsUser1));
                    }
                }

                listener.onUserJoined(user, userCount, users);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ConferenceException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Example: {"from":"p1","to":"all","sync":"x","data":"y"} gives onSyncMessage("p1","x",true)
     * only, because "sync" is checked first and returns. A message with neither key is ignored.
     */
    private a_3 customMessageHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "message callback replied with unexpected message.");
                return;
            }

            try {
                JSONObject jsMessage = new JSONObject(getArgString(0, args));
                Logger2.logDebug("WooGeen-SocketClient", "Received custom message." + jsMessage.toString());
                if (jsMessage.has("sync")) {
                    String participantId = jsMessage.optString("from");
                    String message = jsMessage.optString("sync");
                    // Broadcast only when "to" is exactly "all"; a missing "to" gives an empty
                    // string and false.
                    boolean isBroadcast = jsMessage.optString("to").equals("all");
                    listener.onSyncMessage(participantId, message, isBroadcast);
                    return;
                }
                if (jsMessage.has("data")) {
                    String participantId = jsMessage.optString("from");
                    String message = jsMessage.optString("data");
                    boolean isBroadcast = jsMessage.optString("to").equals("all");
                    listener.onCustomMessage(participantId, message, isBroadcast);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Builds a Stream from the payload with parseStream; "id" is required, so a payload without it
     * is dropped.
     */
    private a_3 addStreamHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "add stream callback replied with unexpected message.");
                return;
            }
            try {
                JSONObject temp = new JSONObject(getArgString(0, args));
                Logger2.logDebug("WooGeen-SocketClient", "Receive addStream : " + temp.toString());
                String streamId = temp.getString("id");
                Stream stream = parseStream(temp);
                // parseStream returns null when parsing failed before any stream was built;
                // throwing here sends that case to the same log-and-drop catch.
                if (stream == null) {
                    throw new ConferenceException("received unknown stream");
                }
                listener.onStreamAdded(stream);
            } catch (JSONException | ConferenceException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only "id" is read; the listener decides what removal means.
     */
    private a_3 removeStreamHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "remove stream callback replied with unexpected message.");
                return;
            }
            try {
                JSONObject temp = new JSONObject(getArgString(0, args));
                Logger2.logDebug("WooGeen-SocketClient", "Receive removeStream : " + temp.toString());
                String streamId = temp.getString("id");
                listener.onStreamRemoved(streamId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * "id" is required; "event" and "data" become empty strings when absent.
     */
    private a_3 updateStreamHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "update stream callback replied with unexpected message.");
                return;
            }
            try {
                JSONObject temp = new JSONObject(getArgString(0, args));
                Logger2.logDebug("WooGeen-SocketClient", "Receive updateStream : " + temp.toString());
                String id = temp.getString("id");
                String event = temp.optString("event");
                String data = temp.optString("data");
                listener.onStreamUpdated(id, event, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Unlike the string-based handlers, this one casts the first argument to JSONObject; "user" is
     * required, and without it the event is dropped.
     */
    private a_3 startRecordHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "start record callback replied with unexpected message.");
                return;
            }
            JSONObject temp = (JSONObject) args[0];
            try {
                Logger2.logDebug("WooGeen-SocketClient", "Start record by "
                        + temp.getString("user"));
                listener.onRecordingStarted(temp.getString("user"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Same payload shape and casting as start_record.
     */
    private a_3 stopRecordHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "stop record callback replied with unexpected message.");
                return;
            }
            JSONObject temp = (JSONObject) args[0];
            try {
                Logger2.logDebug("WooGeen-SocketClient", "Stop record by "
                        + temp.getString("user"));
                listener.onRecordingStopped(temp.getString("user"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Example: {"id":"s1","track":"audio","onOff":"off"} gives
     * onStreamOnOff("s1","audio",false,true). Any "onOff" value other than "off", including a
     * missing one, counts as on.
     */
    private a_3 streamOnOffHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "stream on off callback replied with unexpected message.");
                return;
            }
            JSONObject temp = (JSONObject) args[0];
            Logger2.logDebug("WooGeen-SocketClient", "Receive streamOnOff : " + temp.toString());
            try {
                String streamId = temp.getString("id");
                String type = temp.optString("track");
                boolean status = !"off".equals(temp.optString("onOff"));
                Logger2.logDebug("WooGeen-SocketClient", "Receive streamOnOff streamId=" + streamId
                        + ", type=" + type + ", status=" + status);
                // Tracks other than "video" and "audio", including a missing "track", are dropped
                // through the ConferenceException catch.
                if (!"video".equals(type) && !"audio".equals(type)) {
                    throw new ConferenceException("received unknown stream type");
                }
                // notify is true here, marking a live server event; the join path passes false.
                listener.onStreamOnOff(streamId, type, status, true);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ConferenceException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Both "id" and "scenario" are required. The single id is wrapped in a set so it goes through
     * the same callback as the batch collected at login.
     */
    private a_3 addOutputHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "stream on off callback replied with unexpected message.");
                return;
            }

            JSONObject temp = (JSONObject) args[0];
            Logger2.logDebug("WooGeen-SocketClient", "Receive add_output : " + temp.toString());
            try {
                String subscriptionId = temp.getString("id");
                String scenario = temp.getString("scenario");
                Logger2.logDebug("WooGeen-SocketClient", "Receive addOutput subscriptionId=" + subscriptionId
                        + " scenario=" + scenario);
                Set<String> ids = new HashSet<>();
                ids.add(subscriptionId);
                // Ignored unless the id is non-empty and the scenario is exactly "liveShow".
                if (!TextUtils.isEmpty(subscriptionId)) {
                    if ("liveShow".equals(scenario)) {
                        listener.onLiveShowOutputs(ids);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Mirrors add_output: only a non-empty id with scenario "liveShow" is passed on, as a single
     * id.
     */
    private a_3 removeOutputHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "stream on off callback replied with unexpected message.");
                return;
            }

            JSONObject temp = (JSONObject) args[0];
            Logger2.logDebug("WooGeen-SocketClient", "Receive add_output : " + temp.toString());
            try {
                String subscriptionId = temp.getString("id");
                String scenario = temp.getString("scenario");
                Logger2.logDebug("WooGeen-SocketClient", "Receive addOutput subscriptionId=" + subscriptionId
                        + " scenario=" + scenario);
                if (!TextUtils.isEmpty(subscriptionId)) {
                    if ("liveShow".equals(scenario)) {
                        listener.onOutputRemoved(subscriptionId);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * All five keys are required; a missing one throws and the report is dropped.
     */
    private a_3 statusReportHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "status report callback replied with unexpected message.");
                return;
            }

            JSONObject temp = (JSONObject) args[0];
            Logger2.logDebug("WooGeen-SocketClient", "Receive status_report : " + temp.toString());
            try {
                String scenario = temp.getString("scenario");
                String code = temp.getString("code");
                String message = temp.getString("message");
                String event = temp.getString("event");
                String callId = temp.getString("callId");
                Logger2.logDebug("WooGeen-SocketClient", "Receive statusReport code=" + code
                        + " scenario=" + scenario + " message=" + message + " event=" + event + " callId=" + callId);
                // Reports with an empty "event" are logged but not forwarded.
                if (!TextUtils.isEmpty(event)) {
                    listener.onStatusReport(code, scenario, message, event, callId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Example: info "a:3;b:7" gives {a=3, b=7}. Pieces without exactly one colon are skipped, and
     * an empty info string yields no entries, so no callback is made.
     */
    private a_3 vadHandler = new a_3() {
        @Override
        public void a(Object... args) {
            if (args == null || args[0] == null) {
                Logger2.logError("WooGeen-SocketClient", "VAD callback replied with unexpected message.");
                return;
            }
            try {
                String info = ((JSONObject) args[0]).optString("info");
                String[] tmpInfo = info.split(";");
                if (tmpInfo.length > 0) {
                    Map<String, Integer> result = new HashMap<>();
                    // Duplicate keys keep the last value: "a:1;a:2" gives {a=2}.
                    for (String tmpStr : tmpInfo) {
                        String[] entry = tmpStr.split(":");
                        if (entry.length == 2) {
                            result.put(entry[0], Integer.parseInt(entry[1]));
                        }
                    }
                    if (result.size() > 0 && listener != null) {
                        listener.onVadInfo(result);
                    }
                }
            } catch (Exception e) {
                Logger2.logError("WooGeen-SocketClient", "Parse VAD info failed: " + e.getMessage());
            }
        }
    };

    /**
     * The assignment compiles only because ConferenceClient implements Listener. timerLock exists
     * from construction, before any socket or timer does.
     */
    SocketClient(ConferenceClient client) {
        listener = client;
        timerLock = new Object();
    }

    /**
     * Picks the Stream subclass from the "video" field and then applies attributes and enable
     * flags. On any exception it logs and returns whatever was built so far: null if no branch had
     * assigned a stream yet, otherwise a partly configured stream.
     */
    private Stream parseStream(JSONObject msg) {
        Stream stream = null;
        try {
            String id = msg.optString("id");
            String participantId = msg.optString("from");
            boolean audioEnabled = false;
            // Any "audio" value other than the string "false" enables audio; a missing key leaves
            // it disabled.
            if (msg.has("audio")) {
                String audioStatus = msg.getString("audio");
                if (!audioStatus.equals("false")) {
                    audioEnabled = true;
                }
            }

            JSONObject attr;
            // Absent, JSON null or empty-string attributes all become null, which jsonToMap turns
            // into a null map.
            if (!msg.has("attributes") || msg.get("attributes") == JSONObject.NULL ||
                    msg.getString("attributes").equals("")) {
                attr = null;
            } else {
                attr = msg.getJSONObject("attributes");
            }
            // A missing "video" gives a camera stream with video off; a boolean-valued "video" is
            // read as its string form and used as the flag.
            if (!msg.has("video")) {
                stream = new CameraStream(id, participantId, false, audioEnabled);
            } else if (msg.getString("video").equals("true") || msg.getString("video").equals("false")) {
                stream = new CameraStream(id, participantId,
                        msg.getBoolean("video"), audioEnabled);
            } else {
                // An object-valued "video" means video is on; "device" selects the type: "mcu" for
                // mixed, "screen" for screen share, anything else a camera.
                JSONObject video = msg.getJSONObject("video");
                if (!video.has("device")) {
                    stream = new CameraStream(id, participantId, true, audioEnabled);
                } else if (video.getString("device").equals("mcu")) {
                    // A mixed stream is keyed by "view" rather than a participant id; "view"
                    // defaults to an empty string.
                    String view = msg.has("view") ? msg.getString("view") : "";
                    stream = new RemoteMixedStream(id, view, true, audioEnabled);
                    // "resolutions" is required for mixed streams. Each entry is either an object
                    // with height and width or a string that ResolutionUtil parses.
                    JSONArray jsResolutions = video.getJSONArray("resolutions");
                    for (int i = 0; i < jsResolutions.length(); ++i) {
                        // Stops at the first null entry; entries of other types are skipped.
                        if (jsResolutions.get(i) == null) {
                            break;
                        }
                        if (jsResolutions.get(i) instanceof JSONObject) {
                            ((RemoteMixedStream) stream).addLayoutSize(
                                    ((JSONObject) (jsResolutions.get(i))).getInt("height"),
                                    ((JSONObject) (jsResolutions.get(i))).getInt("width"));
                        } else if (jsResolutions.get(i) instanceof String) {
                            Resolution resolution =
                                    ResolutionUtil.parse((String) jsResolutions.get(i));
                            ((RemoteMixedStream) stream).addLayoutSize(
                                    resolution.getHeight(), resolution.getWidth());
                        }
                    }
                } else if (video.getString("device").equals("screen")) {
                    stream = new ScreenStream(id, participantId,
                            true, audioEnabled);
                } else {
                    stream = new CameraStream(id, participantId,
                            true, audioEnabled);
                }
            }
            if (msg.has("layout") && stream instanceof RemoteMixedStream) {
                // Only mixed stream has this attribute
                ((RemoteMixedStream) stream).parseRegions(msg.getString("layout"));
            }
            // Overwrites attributes, with null when the message carried none.
            stream.setAttributes(jsonToMap(attr));
            // Explicit flags override what was derived above. Example: "video":{"device":"screen"}
            // with "videoEnable":false gives a screen stream with video disabled.
            if (msg.has("audioEnable")) {
                stream.setAudioEnabled(msg.optBoolean("audioEnable"));
            }
            if (msg.has("videoEnable")) {
                stream.setVideoEnabled(msg.optBoolean("videoEnable"));
            }
        } catch (Exception e) {
            Logger2.logError("WooGeen-SocketClient",
                    "Unexpected JSON format from MCU: " + e.getMessage());
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Example: getArgString(1, "success") returns "", because only index 0 exists. A null array, a
     * negative index or a null element also give an empty string, so callers can compare without
     * null checks.
     */
    private String getArgString(int index, Object... args) {
        if (index >= 0
                && args != null
                && args.length >= (index + 1)
                && args[index] != null) {
            return args[index].toString();
        }
        return "";
    }

    public static boolean isIpv6Address(String ip) {
        try {
            return InetAddress.getByName(ip) instanceof Inet6Address;
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return false;
    }

    /**
     * Each value goes through getString, so non-string values are stored as their text. Null input
     * gives null, not an empty map; a key that fails is printed and skipped.
     */
    private HashMap<String, String> jsonToMap(JSONObject json) {
        HashMap<String, String> map = null;
        if (json != null) {
            map = new HashMap<String, String>();
            Iterator name = json.keys();
            while (name.hasNext()) {
                try {
                    String key = (String) name.next();
                    String value = json.getString(key);
                    map.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * Passes each server event name together with the handler field that parses it; the chain
     * returns the same socket, so it can continue.
     */
    private void registerEventHandlers() {
        socket.a("add_stream", addStreamHandler)
                .a("remove_stream", removeStreamHandler)
                .a("update_stream", updateStreamHandler)
                .a("user_join", userJoinHandler)
                .a("user_leave", userLeaveHandler)
                .a("custom_message", customMessageHandler)
                .a("start_record", startRecordHandler)
                .a("stop_record", stopRecordHandler)
                .a("stream_on_off", streamOnOffHandler)
                .a("add_output", addOutputHandler)
                .a("remove_output", removeOutputHandler)
                .a("status_report", statusReportHandler)
                .a("voiceActivityDetectionEvent", vadHandler)
                .a("signaling_message_erizo", signalingMessageHandler)
                .a("drop", dropHandler)
                .a("connection_failed", connectionFailedHandler)
                .a("disconnect", disconnectHandler)
                .a("connect_error", connectErrorHandler)
                .a("connect", connectHandler)
                .a("reconnecting", reconnectingHandler);
    }

    /**
     * The ticket is Base64-encoded JSON holding "notAfter" in epoch milliseconds. Refresh is
     * scheduled for that moment, or in 300000 ms (300 s) when it has already passed. Any decode or
     * parse failure is logged and nothing is scheduled.
     */
    private void scheduleTicketRefresh(String ticket) {
        try {
            // Stored before decoding, so relogin can use the ticket even if scheduling fails.
            reconnectionTicket = ticket;
            String bd = new String(Base64.decode(ticket, Base64.DEFAULT));
            JSONObject jsonBd = new JSONObject(bd);
            Time now = new Time();
            long refreshInterval = 300000L;
            now.setToNow();
            Long notAfter = jsonBd.getLong("notAfter");
            // Example: notAfter 60000 ms after now gives refreshInterval 60000, logged as "60s". A
            // notAfter in the past keeps the 300000 default.
            if (now.toMillis(false) < notAfter) {
                refreshInterval = notAfter - now.toMillis(false);
            }
            Logger2.logDebug("WooGeen-SocketClient", "reconnection ticket will be refreshed in " + refreshInterval / 1000 + "s");
            synchronized (timerLock) {
                // A null timer means the session already ended, so no refresh is queued.
                if (refreshTimer == null) {
                    return;
                }
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        refreshTicket();
                    }
                }, refreshInterval);
            }
        } catch (Exception e) {
            Logger2.logError("WooGeen-SocketClient", "onReconnectionTicket Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the token and waits for the server's reply. On "success" the reply's second argument
     * is parsed for the client id, users, streams, ticket and recording flag. Listener calls then
     * follow in a fixed order: join, live-show outputs, each stream, then recording.
     */
    private void loginWithToken() {
        if (!isSocketConnected()) {
            Logger2.logError("WooGeen-SocketClient", "Socket is disconnected.");
            return;
        }
        socket.a("token", token, new a_2() {
            @Override
            public void a(Object... args) {
                try {
                    if (args == null || args[0] == null) {
                        String err = "connect callback replied with unexpected message.";
                        listener.onError(err);
                        return;
                    }
                    Logger2.logDebug("WooGeen-SocketClient", "args0:" + getArgString(0, args));
                    Logger2.logDebug("WooGeen-SocketClient", "args1:" + getArgString(1, args));
                    // The first argument must be exactly "success"; otherwise the second argument
                    // is added to the error message.
                    if (!getArgString(0, args).equals("success")) {
                        String error = "Received unexpected data from server."
                                + getArgString(1, args);
                        listener.onError(error);
                        return;
                    }
                    // Set before the payload is checked, so a reconnect after a malformed reply
                    // goes through relogin.
                    inConference = true;
                    JSONObject rawMessage = new JSONObject(getArgString(1, args));
                    String myID = rawMessage.getString("clientId");
                    JSONArray jsParticipants = rawMessage.getJSONArray("users");
                    ParticipantInfo me = null;
                    List<ParticipantInfo> participants = new ArrayList<>();
                    Set<String> liveShowSubscriptionIds = new HashSet<>();
                    // The local participant is the entry whose id equals "clientId"; every user,
                    // including that one, goes into the participant list.
                    for (int i = 0; i < jsParticipants.length(); i++) {
                        ParticipantInfo p = new ParticipantInfo(jsParticipants.getJSONObject(i));
                        participants.add(p);
                        if (p.getId().equals(myID)) {
                            me = p;
                        }
                        // A scenario's options map ids to scenario names, and ids whose value is
                        // "liveShow" are gathered for one batched callback.
                        ParticipantInfo.Scenario scenario = p.getScenario();
                        if (scenario != null) {
                            Map<String, String> outputs = scenario.getOptions();
                            for (Map.Entry<String, String> entry : outputs.entrySet()) {
                                String id = entry.getKey();
                                String scenarioValue = entry.getValue();
                                if (scenarioValue.equals("liveShow")) {
                                    liveShowSubscriptionIds.add(id);
                                }
                            }
                        }
                    }
                    // Without a matching entry the join is reported as an error and no streams are
                    // announced.
                    if (me == null) {
                        listener.onError("Received message invalid. Failed to find myself information.");
                        return;
                    }
                    // onJoinSuccess comes first, so the listener knows the participants before any
                    // stream or output arrives.
                    listener.onJoinSuccess(me, participants);
                    if (rawMessage.has("reconnectionTicket")) {
                        scheduleTicketRefresh(rawMessage.getString("reconnectionTicket"));
                    }
                    if (liveShowSubscriptionIds.size() != 0) {
                        listener.onLiveShowOutputs(liveShowSubscriptionIds);
                    }
                    // "streams" is required; if it is missing, JSONException reaches the catch,
                    // and onError follows the onJoinSuccess already sent.
                    JSONArray streams = rawMessage.getJSONArray("streams");
                    for (int i = 0; i < streams.length(); i++) {
                        JSONObject jsStream = streams.getJSONObject(i);
                        Stream stream = parseStream(jsStream);
                        if (stream != null) {
                            listener.onStreamAdded(stream);
                            // Only remote streams with a known owner are checked. Video-off is
                            // reported first, and audio-off only when video is on, so at most one
                            // state per stream. notify false marks these as join-time state rather
                            // than live events.
                            if (!TextUtils.isEmpty(stream.getParticipantId())
                                    && !stream.getParticipantId().equals(myID)) {
                                if (!stream.isVideoEnabled()) {
                                    Logger2.logDebug("WooGeen-SocketClient", "Join call streamOnOff streamId="
                                            + stream.getId() + ", type=" + "video" + ", status=" + false);
                                    listener.onStreamOnOff(stream.getId(), "video", false, false);
                                } else if (!stream.isAudioEnabled()) {
                                    Logger2.logDebug("WooGeen-SocketClient", "Join call streamOnOff streamId="
                                            + stream.getId() + ", type=" + "audio" + ", status=" + false);
                                    listener.onStreamOnOff(stream.getId(), "audio", false, false);
                                }
                            }
                        }
                    }
                    // The user who started recording is unknown at join, so an empty name is
                    // passed.
                    if (rawMessage.optBoolean("recording")) {
                        listener.onRecordingStarted("");
                    }
                } catch (JSONException | ConferenceException e) {
                    listener.onError("Received unexpected message from server while joining a conference.");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the stored ticket; on success the reply's second argument is the new ticket and its
     * refresh is scheduled.
     */
    private void relogin() {
        if (!isSocketConnected()) {
            Logger2.logError("WooGeen-SocketClient", "Socket is disconnected.");
            return;
        }

        socket.a("relogin", reconnectionTicket, new a_2() {
            @Override
            public void a(Object... args) {
                // A failed relogin or a missing reply ends the session through handleDisconnect.
                if (!getArgString(0, args).equals("success")) {
                    Logger2.logError("WooGeen-SocketClient", "Failed to relogin: " + getArgString(1, args));
                    handleDisconnect();
                    return;
                }
                scheduleTicketRefresh(getArgString(1, args));
            }
        });
    }

    /**
     * Runs on the Timer thread. The lock is held only for the null check, so a disconnect can
     * still happen before the request goes out; the socket check then stops it.
     */
    private void refreshTicket() {
        synchronized (timerLock) {
            if (refreshTimer == null) {
                return;
            }
        }
        if (!isSocketConnected()) {
            Logger2.logError("WooGeen-SocketClient", "Socket is disconnected.");
            return;
        }
        socket.a("refreshReconnectionTicket", new a_2() {
            @Override
            public void a(Object... args) {
                // Needs "success" plus a second argument holding the new ticket; on failure
                // nothing is rescheduled, so refresh stops until the next login or relogin.
                if (args == null || !(getArgString(0, args).equals("success") && args.length >= 2)) {
                    Logger2.logError("WooGeen-SocketClient", "refresh reconnection ticket failed.");
                    return;
                }
                Logger2.logDebug("WooGeen-SocketClient", "succeed to refresh reconnection ticket");
                scheduleTicketRefresh(getArgString(1, args));
            }
        });
    }

    /**
     * Shared teardown for disconnect, connect error and failed relogin: the next connect will use
     * token login, the attempt count starts over, and pending refreshes are cancelled before the
     * listener is told.
     */
    private void handleDisconnect() {
        inConference = false;
        reconnectAttempts = 0;
        synchronized (timerLock) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
        listener.onDisconnected();
    }

    /**
     * A null socket counts as disconnected, as after disconnect() or before the connect thread has
     * built it.
     */
    private boolean isSocketConnected() {
        return socket != null && socket.e();
    }

    /**
     * After this, socket is null: every emit method throws ConferenceException and
     * isSocketConnected returns false. A second call does nothing.
     */
    void disconnect() {
        if (socket != null) {
            Logger2.logDebug("WooGeen-SocketClient", "SocketIOClient Disconnected.");
            socket.a("disconnect", disconnectHandler);
            socket.d();
            socket = null;
        }
    }

    /**
     * Sends the event with null data and an ack callback; this and the other emit methods need a
     * socket built by connect.
     */
    void emitWithAck(String message, a_2 ackHandler) throws ConferenceException {
        if (socket == null) {
            throw new ConferenceException("Conference is disconnected.");
        }
        Logger2.logDebug("WooGeen-SocketClient", "sendMsg name=" + message);
        socket.a(message, null, ackHandler);
    }

    /**
     * The token must hold "host" as address:port and a boolean "secure". The socket is built on a
     * new thread, so this returns before it exists, and a URL error reaches the listener, not the
     * caller.
     */
    void connect(String t, SslOptions options) throws JSONException {
        boolean secure;
        String ip;
        String port;

        token = new JSONObject(t);
        String host = token.getString("host");
        secure = token.getBoolean("secure");

        String protocol = secure ? "https" : "http";
        // The split uses the last colon, so IPv6 literals keep their inner colons. Example:
        // "fe80::1:8080" gives ip "fe80::1" and port "8080", and host becomes "[fe80::1]:8080". A
        // host with no colon makes substring throw.
        int index = host.lastIndexOf(":");
        ip = host.substring(0, index);
        port = host.substring(index + 1, host.length());
        Logger2.logDebug("WooGeen-SocketClient", "ip: " + ip);
        Logger2.logDebug("WooGeen-SocketClient", "port: " + port);
        if (isIpv6Address(ip)) {
            Logger2.logDebug("WooGeen-SocketClient", "ip [" + ip + "] is ipv6 family");
            host = "[" + ip + "]" + ":" + port;
        }
        final String url = protocol + "://" + host;
        Logger2.logDebug("WooGeen-SocketClient", "Socket connect: " + url);
        // The thread owns a Looper. Looper.loop blocks until the Looper is quit, so the thread
        // stays alive for the socket's lifetime.
        new Thread() {
            public void run() {
                Looper.prepare();
                Logger2.logDebug("WooGeen-SocketClient", "Socket thread is started.");
                b_2.a_2 opts = new b_2.a_2();
                opts.a = true;
                opts.c = false;
                opts.d = 5;
                opts.q = secure;
                // SSL context and hostname verifier are used only when supplied; otherwise the
                // defaults stay in place.
                if (options != null && options.getSslContext() != null) {
                    opts.v = options.getSslContext();
                }
                if (options != null && options.getHostnameVerifier() != null) {
                    opts.w = options.getHostnameVerifier();
                }
                try {
                    socket = b_2.a(url, opts);
                } catch (URISyntaxException e) {
                    listener.onError(e.getMessage());
                    return;
                }
                // Handlers are registered before b() is called, so every handler is in place when
                // that call runs.
                registerEventHandlers();
                socket.b();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Fire-and-forget: no ack handler is passed.
     */
    void emitData(String message, String data) throws ConferenceException {
        if (socket == null) {
            throw new ConferenceException("Conference is disconnected.");
        }
        Logger2.logDebug("WooGeen-SocketClient", "sendMsg name=" + message + " data=" + data);
        socket.a(message, data);
    }

    /**
     * Like emitData, but the server's reply goes to ackHandler.
     */
    void emitDataWithAck(String message, String data, a_2 ackHandler)
            throws ConferenceException {
        if (socket == null) {
            throw new ConferenceException("Conference is disconnected.");
        }
        Logger2.logDebug("WooGeen-SocketClient", "sendMsg name=" + message + ", data=" + data);
        socket.a(message, data, ackHandler);
    }

    /**
     * args must not be null; the log line calls toString on it before sending.
     */
    void emitArgs(String message, JSONObject args, a_2 ackHandler)
            throws ConferenceException {
        if (socket == null) {
            throw new ConferenceException("Conference is disconnected.");
        }
        Logger2.logDebug("WooGeen-SocketClient", "sendMsg name=" + message + " args=" + args.toString());
        socket.a(message, args, ackHandler);
    }

    /**
     * Sends a JSON object and a string as two separate arguments, with one ack callback.
     */
    void emitArgsWithData(String message, JSONObject args, String data, a_2 ackHandler)
            throws ConferenceException {
        if (socket == null) {
            throw new ConferenceException("Conference is disconnected.");
        }
        Logger2.logDebug("WooGeen-SocketClient", "sendMsg name=" + message + " args=" + args + ", data=" + data);
        socket.a(message, args, data, ackHandler);
    }

    /**
     * Every server event and session change reaches ConferenceClient through these callbacks. They
     * run on socket or Timer threads, not on the caller's thread.
     */
    interface Listener {
        void onUserJoined(ParticipantInfo user, int count, List<ParticipantInfo> users);

        void onJoinSuccess(ParticipantInfo myself, List<ParticipantInfo> users);

        void onStreamAdded(Stream stream);

        void onError(String msg);

        void onStreamError(String sessionId, String msg);

        void onStreamUpdated(String id, String event, String data);

        void onStatusReport(String code, String scenario, String message, String event, String callId);

        void onCustomMessage(String from, String message, boolean broadcast);

        /**
         * notify is true for live stream_on_off events and false for state found at join.
         */
        void onStreamOnOff(String streamId, String type, boolean status, boolean notify);

        void onVadInfo(Map<String, Integer> info);

        void onLiveShowOutputs(Set<String> ids);

        /**
         * interOp is true when the message was keyed by "streamId" and false when keyed by
         * "peerId".
         */
        void onSignalingMessage(boolean interOp, String sessionId, String msg);

        void onDisconnected();

        void onUserLeft(ParticipantInfo user, int count, List<ParticipantInfo> users);

        void onStreamRemoved(String streamId);

        void onSyncMessage(String from, String message, boolean broadcast);

        void onReconnecting();

        void onRecordingStarted(String user);

        void onRecordingStopped(String user);

        void onOutputRemoved(String id);
    }
}
