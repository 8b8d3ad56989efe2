/*
 * Bridges a SIP client to the app: it registers itself as the client's call listener, turns its
 * callbacks into EventEmitter events ("event", "message", "networkchange") or CallListener,
 * SipQueryListener and PhoneStateCallback calls, and sends JSON text messages back through the
 * same client. Incoming group invites are accepted, denied or ignored based on the shared
 * SipStatusManager status and the phone's call state. When nobody listens on "event" or "message",
 * items are queued with a timestamp and can be taken for 5 seconds afterwards. Expected use is
 * construct, setSipClient, openChannel, then login; close unregisters the phone and network
 * listeners.
 */
package com.renvaza.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.renvaza.call.CallManager;
import com.renvaza.core.event.EventEmitter;
import com.renvaza.core.log.Logger2;
import com.renvaza.sip.SipAccount;
import com.renvaza.sip.SipClient;
import com.renvaza.sip.SipStatusManager;
import com.renvaza.common.NetworkUtils;
import com.renvaza.c.CallInfo;
import com.renvaza.c.DeviceInfo;
import com.renvaza.c.Endpoint;
import com.renvaza.c.MediaStats;
import com.renvaza.c.Peer;

/**
 * Every client-dependent method checks sipClient for null, so before setSipClient they do nothing
 * and return false, "" or "Unknow".
 */
public class RtcSignalChannel extends EventEmitter implements SipClient.CallListener {
    /**
     * Receives incoming call notifications built by onCallInvite, handleInCallInvite and
     * handleGroupChatMessage; all calls are skipped while no listener is set.
     */
    public interface CallListener {
        void onPeerCall(MediaStats info);

        void onGroupCall(CallInfo info);

        void onPeerCallEnd(MediaStats info);

        void onGroupCallEnd(CallInfo info);

        void onP2pCall(DeviceInfo info);
    }

    /**
     * Gets "query" text messages split into a request (delivered as an Endpoint) or a response
     * (delivered as a Peer); see handleQuery for how the fields are packed.
     */
    public interface SipQueryListener {
        void onQueryRequest(Endpoint peers);

        void onQueryResponse(Peer peers);
    }

    /**
     * Forwarded from the system PhoneStateListener; the current telephoneListener is read on each
     * state change, so it can be swapped after openChannel.
     */
    public interface PhoneStateCallback {

        void onTelephoneIdle();

        void onTelephoneRinging();

        void onTelephoneOffHook();
    }

    /**
     * Non-null only between registerPhoneStateListener and unregisterPhoneStateListener; the null
     * check in the latter relies on this.
     */
    private PhoneStateListener phoneStateListener;
    private CallListener callListener;
    private PhoneStateCallback telephoneListener;
    private NetworkChangeReceiver networkReceiver;
    private SipClient sipClient;
    /**
     * Set by login and relogin, cleared only by logout; it gates the CallManager reconnect on
     * network loss and the reporting of registration results in onEvent.
     */
    private boolean loggedIn = false;
    /**
     * Bound to the context's main looper, so network-change handling runs on the main thread
     * whatever thread delivers the broadcast.
     */
    private Handler handler;
    private Context context;
    private SipQueryListener sipQueryListener;

    /**
     * Copy-on-write lists let the take methods iterate over a snapshot while other callbacks add
     * entries, without a ConcurrentModificationException.
     */
    private List<QueuedSipEvent> queuedEvents = new CopyOnWriteArrayList<QueuedSipEvent>();
    private List<QueuedSipMessage> queuedMessages = new CopyOnWriteArrayList<QueuedSipMessage>();

    /**
     * A SIP event held back because no "event" listener was registered; its timestamp decides
     * whether takeQueuedEvents still returns it.
     */
    public class QueuedSipEvent {
        String peerId, message, sessionId;
        long timestamp;


        /**
         * The session id is taken from getLocalSessionId at queue time, so it is "" when no client
         * is set.
         */
        public QueuedSipEvent(String peerId, String message, String sessionId) {
            this.peerId = peerId;
            this.message = message;
            this.sessionId = sessionId;
            this.timestamp = System.currentTimeMillis();
        }

        public String getPeerId() {
            return peerId;
        }

        public String getMessage() {
            return message;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    /**
     * A text message held back because no "message" listener was registered; group marks entries
     * from handleGroupChatMessage, which takeQueuedGroupMessages selects.
     */
    private class QueuedSipMessage {
        String peerId;
        String message;
        long timestamp;
        boolean group;

        public QueuedSipMessage(String peerId, String message, boolean group) {
            this.peerId = peerId;
            this.message = message;
            this.group = group;
            this.timestamp = System.currentTimeMillis();
        }

        public String getPeerId() {
            return peerId;
        }

        public String getMessage() {
            return message;
        }

        public boolean isGroup() {
            return group;
        }
    }

    /**
     * Status is cleared here so an earlier channel's BUSY or GROUPBUSY state cannot make the first
     * invite be rejected or denied.
     */
    public RtcSignalChannel(Context context) {
        networkReceiver = new NetworkChangeReceiver();
        sipClient = null;
        this.context = context;
        Looper loop = context.getMainLooper();
        handler = new Handler(loop);
        SipStatusManager.getInstance().clearStatus();
    }

    /**
     * Without a handler the runnable is silently dropped.
     */
    private void postToMain(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * 600 maps to idle and 601 to calling; any other value also falls back to idle, so unknown
     * codes never leave the client in a calling state.
     */
    void changeCallState(int type) {
        switch (type) {
            case 600:
                if (sipClient != null) {
                    sipClient.setCallState(SipClient.SipCallState.TYPE_IDLE);
                }
                break;
            case 601:
                if (sipClient != null) {
                    sipClient.setCallState(SipClient.SipCallState.TYPE_CALLING);
                }
                break;
            default:
                if (sipClient != null) {
                    sipClient.setCallState(SipClient.SipCallState.TYPE_IDLE);
                }
                break;
        }
    }

    /**
     * Returns true only when an "extra" object has type "audio"; a missing or non-object "extra"
     * throws inside getJSONObject, is logged, and yields false.
     */
    private boolean isGroupAudioCall(JSONObject message) {
        try {
            JSONObject extra = message.getJSONObject("extra");
            String type = extra.optString("type");
            if (!TextUtils.isEmpty(type) && "audio".equals(type)) {
                Logger2.debug("Sip", "RTCSignalChannel", "receive a group audio call.");
                return true;
            }
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return false;
    }

    /**
     * Same check as isGroupAudioCall but for type "screen"; both can be evaluated on the same
     * message and at most one is true.
     */
    private boolean isGroupScreenCall(JSONObject message) {
        try {
            JSONObject extra = message.getJSONObject("extra");
            String type = extra.optString("type");
            if (!TextUtils.isEmpty(type) && "screen".equals(type)) {
                Logger2.debug("Sip", "RTCSignalChannel", "receive a group screen call.");
                return true;
            }
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when "extra" is missing, but "" when "extra" exists without "ptMessage", since
     * optString defaults to ""; callers use TextUtils.isEmpty to cover both.
     */
    private String getPtMessage(JSONObject message) {
        String ptMessage = null;
        try {
            JSONObject extra = message.getJSONObject("extra");
            ptMessage = extra.optString("ptMessage");
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return ptMessage;
    }

    /**
     * Null and "" results arise exactly as in getPtMessage; a non-empty result marks an invite
     * that handleGroupChatMessage ignores unless the status is BUSY.
     */
    private String getSingleTalkRoomId(JSONObject message) {
        String singleTalkRoomId = null;
        try {
            JSONObject extra = message.getJSONObject("extra");
            singleTalkRoomId = extra.optString("single-talk-reserve-room-id");
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return singleTalkRoomId;
    }

    /**
     * The status is set to UNREGISTERED on every change, connected or not; on reconnection the
     * client reconnects, on loss CallManager reconnects only if logged in, and "networkchange" is
     * emitted in both cases.
     */
    private void onNetworkChanged(final boolean isConnected) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.UNREGISTERED);
                if (isConnected) {
                    if (sipClient != null) {
                        sipClient.reconnect();
                    }
                } else if (loggedIn) {
                    CallManager.getInstance().reconnect();
                }
                emit("networkchange", isConnected);
            }
        });
    }

    /**
     * Query messages never reach the "message" event or the queue; other messages are queued as
     * non-group when no listener exists, to be fetched via takeQueuedMessages.
     */
    private void dispatchSipMessage(String from, String uid, String message) {
        if (isQueryMessage(message)) {
            handleQuery(from, message);
            return;
        }
        if (!hasListeners("message")) {
            queueSipMessage(from, message, false);
        } else {
            emit("message", from, message);
        }
    }

    /**
     * Any parse failure, including null or non-JSON text, counts as not a query.
     */
    private boolean isQueryMessage(String message) {
        try {
            JSONObject o = new JSONObject(message);
            String type = o.optString("type");
            return TextUtils.equals("query", type);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * A message with both "request" and "response" is treated only as a request. Fields are packed
     * for the listener: sender in host, request in port, uqid in protocol; for responses sender in
     * name, response in address, uqid in region, matching what sendQuery and sendQueryResponse
     * read.
     */
    private void handleQuery(String from, String message) {
        try {
            JSONObject o = new JSONObject(message);
            if (o.has("request")) {
                String request = o.optString("request");
                String uqid = o.optString("uqid");
                if (sipQueryListener != null) {
                    Endpoint rtc = new Endpoint();
                    rtc.setHost(from);
                    rtc.setPort(request);
                    rtc.setProtocol(uqid);
                    sipQueryListener.onQueryRequest(rtc);
                }
            } else if (o.has("response")) {
                String response = o.optString("response");
                String uqid = o.optString("uqid");
                if (sipQueryListener != null) {
                    Peer peer = new Peer();
                    peer.setName(from);
                    peer.setAddress(response);
                    peer.setRegion(uqid);
                    sipQueryListener.onQueryResponse(peer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: on a parse failure the CallInfo comes back with nothing set, and
     * callType stays unset when ptMessage is empty.
     */
    private CallInfo createGroupCallInfo(String from, String message) {
        CallInfo rtc = new CallInfo();
        try {
            JSONObject msg = new JSONObject(message);
            String callType = getPtMessage(msg);
            rtc.setRoomName(from);
            rtc.setAppId(msg.optString("roomId"));
            rtc.setDeviceId(msg.optString("groupId"));
            rtc.setSessionId(msg.optString("creator"));
            rtc.setHost(isGroupAudioCall(msg));
            rtc.setRecording(isGroupScreenCall(msg));
            rtc.setRegion(msg.optString("members"));
            if (!TextUtils.isEmpty(callType)) {
                rtc.setCallType(callType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rtc;
    }

    // The extra_info of a peer call invite is not used.
    private MediaStats createPeerCallInfo(String from, String message) {
        MediaStats media = new MediaStats();
        media.codec = from;
        return media;
    }

    /**
     * call_type is read with getInt, so a missing or non-numeric value throws and is logged below;
     * values other than 0 and 1 are dropped without notice.
     */
    private void handleInCallInvite(String from, String message) {
        try {
            if (TextUtils.isEmpty(from)) return;
            if (TextUtils.isEmpty(message)) return;

            // Empty sender or message has already returned, so an unparseable onEvent payload
            // never gets here with blank fields.
            JSONObject inviteEvent = new JSONObject(message);
            int inCallType = inviteEvent.getInt("call_type");
            String msg = inviteEvent.optString("extra_info");

            if (inCallType == 0) {
                if (callListener != null) {
                    Logger2.debug("Sip", "RTCSignalChannel", "Receive a in peer call invite from " + from);
                    callListener.onPeerCallEnd(createPeerCallInfo(from, msg));
                }
            } else if (inCallType == 1) {
                if (callListener != null) {
                    Logger2.debug("Sip", "RTCSignalChannel", "Receive a in group call invite from " + from);
                    callListener.onGroupCallEnd(createGroupCallInfo(from, msg));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger2.debug("Sip", "RTCSignalChannel", "handleInCallInvite failure.");
        }
    }

    /**
     * The room id is applied as the client's group ASID before the ack is sent, and it also fills
     * both "roomId" and "asid" in the body.
     */
    private void sendGroupCallAck(String to, String asid, String callId, boolean selfInvite) {
        if (TextUtils.isEmpty(to)) {
            return;
        }
        applyCallerId(asid);
        Logger2.debug("Sip", "RTCSignalChannel", "set group ASID: " + asid);
        JSONObject message = new JSONObject();
        try {
            message.put("type", "groupChat");
            message.put("roomId", asid);
            message.put("callId", callId);
            message.put("asid", asid);
            message.put("status", selfInvite ? "ack_self" : "ack");
            sendMessage(to, message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "self" variant is chosen when the target equals the logged-in uid; busy is sent as the
     * string "true" or "false", and "extra" is always present even when empty.
     */
    private void sendGroupCallDeny(String to, String asid, String callId, String ptMessage, boolean busy) {
        if (TextUtils.isEmpty(to)) {
            return;
        }
        boolean myself = false;
        if (sipClient != null) {
            String myId = sipClient.getAccount().getUid();
            myself = to.equals(myId);
        }
        JSONObject message = new JSONObject();
        try {
            message.put("type", "groupChat");
            message.put("roomId", asid);
            message.put("callId", callId);
            message.put("asid", asid);
            message.put("status", myself ? "deny_self" : "deny");
            message.put("busy", String.valueOf(busy));
            JSONObject extra = new JSONObject();
            if (!TextUtils.isEmpty(ptMessage)) {
                extra.put("ptMessage", ptMessage);
            }
            message.put("extra", extra);
            sendMessage(to, message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "groupChat" messages are handled; anything unparseable, untyped or of another type is
     * dropped without queueing.
     */
    private void handleGroupChatMessage(String from, String uid, String message) {
        JSONObject groupMessage = null;
        try {
            groupMessage = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final String type = groupMessage.optString("type");

        if (TextUtils.isEmpty(type)) {
            return;
        }

        if (!type.equals("groupChat")) {
            return;
        }

        String status = groupMessage.optString("status");

        // An empty, "inviteMessage" or "inviteMessage_self" status is an invite; every other
        // status is treated as an ordinary group message in the else branch.
        if (TextUtils.isEmpty(status) || "inviteMessage".equals(status) || "inviteMessage_self".equals(status)) {

            boolean isGroupScreen = isGroupScreenCall(groupMessage);
            boolean isGroupAudio = isGroupAudioCall(groupMessage);
            String ptMessage = getPtMessage(groupMessage);

            String singleTalkRoomId = getSingleTalkRoomId(groupMessage);

            String roomId = groupMessage.optString("roomId");

            if (TextUtils.isEmpty(roomId)) {
                return;
            }

            // The token makes each invite unique even for the same room, e.g. roomId "r1" received
            // at 123456 ms gives "r1_123456"; it is sent back as the callId.
            String token = roomId + "_" + System.currentTimeMillis();

            // 如果此时在电话中, 则拒绝群组回调
            if (isInTelephoneCall()) {
                Logger2.debug("Sip", "RTCSignalChannel", "In a telephone call, ignore this sip group call.");
                sendGroupCallDeny(from, roomId, token, null, true);
                return;
            } else {
                // 如果此时在通话中, 允许接受群组回调
                SipStatusManager.SipStatus sipStatus = SipStatusManager.getInstance().getStatus();
                // Decision order: GROUPBUSY denies with busy=true unless it is a single-talk
                // invite, which is ignored; BUSY acks and emits "message" with the token but skips
                // the listener; otherwise a single-talk invite is ignored and only a plain invite
                // falls through.
                if (sipStatus == SipStatusManager.SipStatus.GROUPBUSY) {
                    if (!TextUtils.isEmpty(singleTalkRoomId)) { // True if a single call to group call invite is received when groupbusy.
                        Logger2.warn("Sip", "RTCSignalChannel", "Ignore single call to group call from when group busy");
                        return;
                    }
                    sendGroupCallDeny(from, roomId, token, null, true);
                    return;
                } else if (sipStatus == SipStatusManager.SipStatus.BUSY) {
                    // Emitted even when no "message" listener exists, so this path never queues.
                    sendGroupCallAck(from, roomId, token, "inviteMessage_self".equals(status));
                    emit("message", from, message, token);
                    return;
                } else if (!TextUtils.isEmpty(singleTalkRoomId)) { // True if a single call to group call invite is received.
                    Logger2.warn("Sip", "RTCSignalChannel", "Ignore single call to group call from when idle");
                    return;
                }
            }

            // From here the status is neither BUSY nor GROUPBUSY and no phone call is active; the
            // ack is always sent, even when no callListener is set.
            boolean selfInvite = "inviteMessage_self".equals(status);

            sendGroupCallAck(from, roomId, token, selfInvite);

            if (callListener != null) {
                // Only self invites in P2P mode go to onP2pCall and also emit "message"; all other
                // accepted invites go to onGroupCall without an emitted event.
                if (RtcConfig.getInstance().getConnectMode() == RtcConfig.ConnectMode.P2P_MODE && selfInvite) {
                    DeviceInfo device = new DeviceInfo();
                    device.setName(roomId);
                    device.setType(from); // temp store.
                    device.setVersion(uid);// temp store.

                    device.setHash(token);

                    device.setEnabled(isGroupAudio);
                    Logger2.debug("Sip", "RTCSignalChannel", "Receive a calling self call from " + device.type + "(" + device.version + ")");
                    callListener.onP2pCall(device);
                    emit("message", from, message, token);
                } else {
                    CallInfo rtc = new CallInfo();
                    rtc.setAppId(roomId);
                    rtc.setRoomName(from);
                    rtc.setUserId(uid);// temp store.
                    rtc.setToken(token);

                    rtc.setHost(isGroupAudio);
                    rtc.setDeviceId(groupMessage.optString("groupId"));
                    rtc.setSessionId(groupMessage.optString("creator"));
                    rtc.setRecording(isGroupScreen);
                    rtc.setRegion(groupMessage.optString("members"));
                    if (!TextUtils.isEmpty(ptMessage)) {
                        rtc.setCallType(ptMessage);
                    }
                    Logger2.debug("Sip", "RTCSignalChannel", "Receive a group call from " + rtc.roomName + "(" + rtc.userId + ")");
                    callListener.onGroupCall(rtc);
                }
            }
            return;
        } else {
            // Non-invite group messages follow the same listen-or-queue rule as
            // dispatchSipMessage, but are marked as group so takeQueuedGroupMessages picks them
            // up.
            if (!hasListeners("message")) {
                queueSipMessage(from, message, true);
            } else {
                emit("message", from, message);
            }
        }
    }

    /**
     * Any connection type other than 0 is reported as connected; other broadcast actions are
     * ignored.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (NetworkUtils.getConnectionType(context) != 0) {
                    Logger2.debug("Sip", "RTCSignalChannel", "NetworkReceiver: true");
                    onNetworkChanged(true);
                } else {
                    Logger2.debug("Sip", "RTCSignalChannel", "NetworkReceiver: false");
                    onNetworkChanged(false);
                }
            }
        }
    }

    /**
     * A new listener object is created on each call and stored in phoneStateListener, which
     * unregisterPhoneStateListener later detaches.
     */
    private void registerPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Logger2.debug("Sip", "RTCSignalChannel", "TelephoneCall: onTelephoneCallIdle");
                        if (telephoneListener != null) {
                            Logger2.debug("Sip", "RTCSignalChannel", "TelephoneCall: notify RTCManager");
                            telephoneListener.onTelephoneIdle();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Logger2.debug("Sip", "RTCSignalChannel", "TelephoneCall: onTelephoneCallOffHook");
                        if (telephoneListener != null) {
                            Logger2.debug("Sip", "RTCSignalChannel", "TelephoneCall: notify RTCManager");
                            telephoneListener.onTelephoneOffHook();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Logger2.debug("Sip", "RTCSignalChannel", "TelephoneCall: onTelephoneCallRinging");
                        if (telephoneListener != null) {
                            Logger2.debug("Sip", "RTCSignalChannel", "TelephoneCall: notify RTCManager");
                            telephoneListener.onTelephoneRinging();
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Does nothing when no listener is registered, as after a repeated close or a close without a
     * prior openChannel.
     */
    private void unregisterPhoneStateListener() {
        if (phoneStateListener == null) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneStateListener = null;
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context so the receiver is not tied to the lifetime of an
        // activity context.
        context.getApplicationContext().registerReceiver(networkReceiver, filter);
    }

    /**
     * Android throws IllegalArgumentException when the receiver is not registered, e.g. on a
     * second close, so that case is swallowed.
     */
    private void unregisterNetworkReceiver() {
        if (networkReceiver == null) {
            return;
        }
        try {
            context.getApplicationContext().unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * 判断此时是否在电话中
     *
     * @return true 如果是, false 否
     */
    private boolean isInTelephoneCall() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();
        // Both ringing and off-hook count as in a call; idle and any unrecognized state count as
        // free.
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger2.debug("Sip", "RTCSignalChannel", "TelephonyManager: CALL_STATE_IDLE");
                return false;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger2.debug("Sip", "RTCSignalChannel", "TelephonyManager: CALL_STATE_OFFHOOK");
                return true;
            case TelephonyManager.CALL_STATE_RINGING:
                Logger2.debug("Sip", "RTCSignalChannel", "TelephonyManager: CALL_STATE_RINGING");
                return true;
        }
        return false;
    }

    void applySessionId(String sessionId) {
        if (sipClient != null) {
            sipClient.setGroupChatCallId(sessionId);
        }
    }

    void applyCallerId(String callerId) {
        if (sipClient != null) {
            sipClient.setGroupChatAsid(callerId);
        }
    }

    /**
     * Returns "" when no client is set; queueSipEvent stores this value as the event's session id.
     */
    String getLocalSessionId() {
        if (sipClient != null) {
            return sipClient.getCallAsid();
        }
        return "";
    }

    /**
     * The hangup result is not passed on; the return value is false in every case.
     */
    boolean hangupCall() {
        if (sipClient != null) {
            sipClient.hangup();
        }
        return false;
    }

    boolean cancelCall() {
        if (sipClient != null) {
            return sipClient.cancelCall();
        }
        return false;
    }

    void clearQueuedEvents() {
        queuedEvents.clear();
        Logger2.debug("Sip", "RTCSignalChannel", "clear queued sip events");
    }

    /**
     * An empty or null peerId matches every event. Events older than 5 seconds are skipped, e.g.
     * one queued at t=1000 and taken at t=7000 is 6000 ms old and dropped, while exactly 5000 ms
     * is kept. The whole queue is cleared afterwards, including events for other peers.
     */
    Set<QueuedSipEvent> takeQueuedEvents(String peerId) {
        Set<QueuedSipEvent> events = new HashSet<>();
        Logger2.debug("Sip", "RTCSignalChannel", "start get queued sip event[" + peerId + "]");
        final long now = System.currentTimeMillis();
        for (QueuedSipEvent event : queuedEvents) {
            if (!TextUtils.isEmpty(peerId) && !peerId.equals(event.getPeerId())) {
                continue;
            }

            if (now - event.timestamp > 5 * 1000) {
                continue;
            }

            events.add(event);
            Logger2.debug("Sip", "RTCSignalChannel", "get queued sip message[" + peerId + "][" + event.getSessionId() + "] : " + event.getMessage());
        }
        clearQueuedEvents();
        return events;
    }

    private void queueSipEvent(String peerId, String message) {
        QueuedSipEvent event = new QueuedSipEvent(peerId, message, getLocalSessionId());
        queuedEvents.add(event);
        Logger2.debug("Sip", "RTCSignalChannel", "add queued sip event[" + peerId + "] : " + event.getMessage());
    }

    void clearQueuedMessages() {
        queuedMessages.clear();
        Logger2.debug("Sip", "RTCSignalChannel", "clear queued sip messages");
    }

    /**
     * peerId must be non-null because equals is called on it. Unlike takeQueuedEvents, nothing is
     * removed, so a message stays returnable by repeated calls until clearQueuedMessages runs; the
     * 5-second window still applies.
     */
    List<String> takeQueuedMessages(String peerId) {
        List<String> messages = new ArrayList<>();
        Logger2.debug("Sip", "RTCSignalChannel", "start get queued sip message[" + peerId + "]");
        final long now = System.currentTimeMillis();
        for (QueuedSipMessage message : queuedMessages) {
            if (!peerId.equals(message.getPeerId())) {
                continue;
            }

            if (now - message.timestamp > 5 * 1000) {
                continue;
            }

            messages.add(message.getMessage());
            Logger2.debug("Sip", "RTCSignalChannel", "get queued sip message[" + peerId + "] : " + message.getMessage());
        }
        return messages;
    }

    /**
     * Returns sender and body pairs for group-marked entries only, with the same 5-second cutoff,
     * and also leaves the queue untouched.
     */
    List<Pair<String, String>> takeQueuedGroupMessages() {
        List<Pair<String, String>> messages = new ArrayList<>();
        Logger2.debug("Sip", "RTCSignalChannel", "start get queued group type sip message");
        final long now = System.currentTimeMillis();
        for (QueuedSipMessage message : queuedMessages) {
            if (!message.isGroup())
                continue;

            if (now - message.timestamp > 5 * 1000) {
                continue;
            }

            messages.add(new Pair<String, String>(message.getPeerId(), message.getMessage()));
            Logger2.debug("Sip", "RTCSignalChannel", "get queued group type sip message[" + message.getPeerId() + "] : " + message.getMessage());
        }
        return messages;
    }

    private void queueSipMessage(String peerId, String message, boolean group) {
        QueuedSipMessage sipMessage = new QueuedSipMessage(peerId, message, group);
        queuedMessages.add(sipMessage);
        Logger2.debug("Sip", "RTCSignalChannel", "add queued sip message[" + peerId + "] : " + sipMessage.getMessage());
    }

    public void clearTelephoneListener() {
        telephoneListener = null;
    }

    public void clearCallListener() {
        callListener = null;
    }

    public void clearSipQueryListener() {
        Logger2.debug("Sip", "RTCSignalChannel", "unregisterSipQueryListener");
        sipQueryListener = null;
    }

    public void setTelephoneListener(PhoneStateCallback telephoneListener) {
        this.telephoneListener = telephoneListener;
    }

    public void setCallListener(CallListener listener) {
        callListener = listener;
    }

    public void setSipQueryListener(SipQueryListener listener) {
        Logger2.debug("Sip", "RTCSignalChannel", "registerSipQueryListener");
        sipQueryListener = listener;
    }

    /**
     * Request is skipped when the Endpoint or its host is empty; host is the destination, port the
     * request text and protocol the uqid, as handleQuery unpacks them.
     */
    public void sendQuery(Endpoint rtc) {
        if (rtc == null) return;
        if (TextUtils.isEmpty(rtc.getHost())) return;
         try {
             JSONObject message = new JSONObject();
             message.put("type", "query");
             message.put("uqid", rtc.getProtocol());
             message.put("request", rtc.getPort());
             sendMessage(rtc.getHost(), message.toString());
         } catch (Exception ex) {
             ex.printStackTrace();
         }
    }

    /**
     * The Peer's name is the destination, address the response and region the uqid; nothing is
     * sent when the name is empty.
     */
    public void sendQueryResponse(Peer peer) {
        if (peer == null) return;
        if (TextUtils.isEmpty(peer.getName())) return;
        try {
            JSONObject message = new JSONObject();
            message.put("type", "query");
            message.put("uqid", peer.getRegion());
            message.put("response", peer.getAddress());
            sendMessage(peer.getName(), message.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Initializes the client if present, then registers phone-state and network listeners; calling
     * this twice registers them twice.
     */
    public void openChannel() {
        Log.d("Sip", "RTCSignalChannel open.");
        if (sipClient != null) {
            sipClient.initialize();
        }
        registerPhoneStateListener();
        registerNetworkReceiver();
    }

    /**
     * id, password and domain are required; nickname and token may be empty and are stored as
     * given.
     */
    public void loginWithCredentials(String id, String nickname, String password, String domain, long expires, String token) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(password) || TextUtils.isEmpty(domain)) {
            Logger2.warn("Sip", "RTCSignalChannel", "login failed: invalid params");
            return;
        }

        SipAccount account = new SipAccount();
        account.setUid(id);
        account.setNickname(nickname);
        account.setSecret(password);
        account.setToken(domain);
        account.setDeviceId(token);
        account.setExpireTime(expires);

        login(account);
    }

    /**
     * loggedIn becomes true even without a client, so a later network loss can still trigger a
     * CallManager reconnect; set the client first for the account to reach it.
     */
    public void login(SipAccount account) {
        Logger2.debug("Sip", "RTCSignalChannel", "login");
        if (account == null) {
            Logger2.warn("Sip", "RTCSignalChannel", "login failed: invalid params");
            return;
        }
        if (sipClient != null) {
            sipClient.setAccount(account);
        }
        loggedIn = true;
    }

    /**
     * Reconnects using whatever account the client already holds; no account is passed here.
     */
    public void relogin() {
        Logger2.debug("Sip", "RTCSignalChannel", "relogin");
        if (sipClient != null) {
            sipClient.reconnect();
        }
        loggedIn = true;
    }

    /**
     * Clearing loggedIn stops onEvent from reporting later registration results and prevents
     * reconnects on network loss.
     */
    public void logout() {
        Logger2.debug("Sip", "RTCSignalChannel", "logout");
        if (sipClient != null) {
            sipClient.logout();
        }
        loggedIn = false;

        CallManager.getInstance().stopCalls();
    }

    /**
     * Releases the client and stops calls but leaves loggedIn and the client reference unchanged;
     * openChannel can be called again afterwards.
     */
    public void close() {
        Logger2.debug("Sip", "RTCSignalChannel", "close");
        if (sipClient != null) {
            sipClient.release();
        }

        CallManager.getInstance().stopCalls();

        unregisterPhoneStateListener();
        unregisterNetworkReceiver();
    }

    /**
     * All send helpers pass through sendSipMessage with "" as the final client argument; they
     * return false when no client is set.
     */
    boolean sendMessage(String address, String message) {
        return sendSipMessage(address, message, false, "");
    }

    boolean sendMessageWithExtra(String address, String message, String extra) {
        return sendSipMessage(address, message, false, extra);
    }

    boolean sendMessageWithFlag(String address, String message, boolean isGroup) {
        return sendSipMessage(address, message, isGroup, "");
    }

    /**
     * Returns false without a client; otherwise the client's result is returned unchanged.
     */
    boolean inviteCall(String address, String message, boolean isGroup, String extra) {
        if (sipClient != null) {
            return sipClient.inviteCall(address, message, isGroup, extra, "");
        }
        return false;
    }

    /**
     * Sends an invite with an empty body, passing useTss as the group flag and asid as the extra
     * value.
     */
    boolean sendGroupMessage(String address, boolean useTss, String asid) {
        return inviteCall(address, "", useTss, asid);
    }

    boolean answerCall(boolean isGroup) {
        if (sipClient != null) {
            return sipClient.answerCall(isGroup, "");
        }
        return false;
    }

    /**
     * The log line is written whenever a client exists, including when the send returns false.
     */
    boolean sendSipMessage(String address, String message, boolean isGroup, String extra) {
        boolean sent = false;
        if (sipClient != null) {
            sent = sipClient.sendMessage(address, message, isGroup, extra, "");
            Logger2.info("Sip", "RTCSignalChannel", "send sipMessage[" + address + "][" + isGroup + "] : " + message);
        }
        return sent;
    }

    /* SipClient.CallListener Implementation */
    @Override
    public void onCallInvite(String from, String uid, SipClient.SipCallType type) {
        // Queued events are cleared on a new call invite.
        clearQueuedEvents();

        if (isInTelephoneCall()) {
            Logger2.debug("Sip", "RTCSignalChannel", "In a telephone call, reject this sip call.");
            rejectCall();
            return;
        }

        // Flags are derived from the call type and stored on MediaStats through active, muted and
        // enabled.
        boolean audio = type != SipClient.SipCallType.TYPE_AUDIO_CALL;
        boolean group = type == SipClient.SipCallType.TYPE_SHARE_SCREEN;

        boolean projection = type == SipClient.SipCallType.TYPE_PROJECTION;

        SipStatusManager.SipStatus status = SipStatusManager.getInstance().getStatus();

        // While BUSY or GROUPBUSY a new peer call is rejected through rejectCall without telling the
        // listener.
        if (status == SipStatusManager.SipStatus.BUSY || status == SipStatusManager.SipStatus.GROUPBUSY) {
            rejectCall();
            return;
        } else {
            if (callListener != null) {
                MediaStats info = new MediaStats();
                info.setCodec(from);
                // Projection calls keep the uid in resolution; all other types keep it in bitrate.
                if (projection) {
                    info.setResolution(uid);
                } else {
                    info.setBitrate(uid);// temp store uid in bitrate.
                }

                info.setActive(audio);
                info.setMuted(group);
                info.setEnabled(projection);

                Logger2.debug("Sip", "RTCSignalChannel", (projection ? ("Receive a projection call from ") : "Receive a peer call from ") + info.codec + "(" + info.bitrate + ")");
                callListener.onPeerCall(info);
            }
        }
    }

    @Override
    public void onCallStarted(String from, String uid, SipClient.SipCallType type) {
        // Only audio and video starts are emitted; other call types produce no event.
        switch (type) {
            case TYPE_AUDIO_CALL:
                emit("event", "audio-answer", from, uid);
                break;
            case TYPE_VIDEO_CALL:
                emit("event", "video-answer", from, uid);
                break;
        }
    }

    @Override
    public void onCallEnded(String from, String uid) {
        emit("event", "proceeding", from, uid);
    }

    @Override
    public void onCallFailed(String from, String uid, String message) {
        handleGroupChatMessage(from, uid, message);
    }

    @Override
    public void onCallAnswered(String from, String uid, String message) {
        dispatchSipMessage(from, uid, message);
    }

    /**
     * With no "event" listener the cancel is queued for takeQueuedEvents; the uid is not kept in
     * the queued entry.
     */
    @Override
    public void onCallHeld(String from, String uid) {
        if (!hasListeners("event")) {
            queueSipEvent(from, "cancel");
        } else {
            emit("event", "cancel", from, uid);
        }
    }

    @Override
    public void onCallResumed(String from, String uid) {
        emit("event", "hangup", from, uid);
    }

    @Override
    public void onCallRejected(String from, String uid) {
        emit("event", "answerack", from, uid);
    }

    @Override
    public void onCallTimeout(String from, String uid) {
        emit("event", "busy", from, uid);
    }

    @Override
    public void onCallRinging(String from, String uid) {
        emit("event", "ringing", from, uid);
    }

    @Override
    public void onCallConnected(String from, String uid) {
        emit("event", "reject", from, uid);
    }

    /**
     * The payload is expected to be JSON with arg1 as sender or code and arg2 as content; a parse
     * failure leaves both "" and the switch still runs with those values.
     */
    @Override
    public void onEvent(SipClient.SipEventType type, String message) {
        String from = "";
        String content = "";
        JSONObject params;
        try {
            params = new JSONObject(message);
            from = params.optString("arg1");
            content = params.optString("arg2");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        switch (type) {
            case COMMON_EVENT_IN_CALL_INVITE:
                handleInCallInvite(from, content);
                break;
            case COMMON_EVENT_REG_SUCCESS:
                if (loggedIn) {
                    CallManager.getInstance().onRegisterResult(true, false);
                }
                break;
            case COMMON_EVENT_REG_FAILURE:
                if (loggedIn) {
                    // arg1 "403" reports failure with the second flag true; any other code reports
                    // it with false.
                    if ("403".equals(from)) {//403 forbidden.
                        Logger2.debug("Sip", "RTCSignalChannel", "SipRegStateStrategy : 403 forbidden");
                        CallManager.getInstance().onRegisterResult(false, true);
                    } else {
                        Logger2.debug("Sip", "RTCSignalChannel", "SipRegStateStrategy : unknown failed");
                        CallManager.getInstance().onRegisterResult(false, false);
                    }
                }
                break;
            case COMMON_EVENT_SERVER_EVENT:
                Logger2.debug("Sip", "RTCSignalChannel", "It's a server event : " + content);
                // Matching is case-insensitive, so "AUTHCOOKIE_EXPIRE" also triggers
                // onRtcLoginFailure with code "201".
                if (ListenerHolder.getInstance().getListener() != null && "authcookie_expire".equalsIgnoreCase(content)) {
                    Logger2.debug("Sip", "RTCSignalChannel", "call onRTCLoginFailure : ERR_CODE_AUTHCOOKIE_ERR");
                    ListenerHolder.getInstance().getListener().onRtcLoginFailure("201", content);
                }
                break;
            case COMMON_EVENT_REMOTE_HANDLE:
                // Queued like onCallHeld when no listener exists, but the queued entry keeps only
                // the sender, not the content.
                if (!hasListeners("event")) {
                    queueSipEvent(from, "remotehandle");
                } else {
                    emit("event", "remotehandle", from, content);
                }
                break;
            case COMMON_EVENT_REQUEST_LANDSCAPE:
                emit("event", "requestlandscape", from, content);
                break;
            case COMMON_EVENT_REQUEST_FAILURE:
                emit("event", "callfailure", from, content);
                break;
            default:
                break;
        }
    }

    public String getSipStackInfo() {
        if (sipClient != null) {
            return sipClient.getStackInfo();
        }
        return "Unknow";
    }

    /**
     * Sets the status to IDLE only when a client exists. Returns whether the reject was sent.
     */
    public boolean rejectCall() {
        boolean sent = false;
        if (sipClient != null) {
            sent = sipClient.rejectCall();
            SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.IDLE);
        }
        return sent;
    }

    /**
     * Registers this channel as the client's call listener; passing null turns every
     * client-dependent method into a no-op.
     */
    public void setSipClient(SipClient client) {
        sipClient = client;
        if (sipClient != null) {
            sipClient.setCallListener(this);
        }
    }

    /**
     * The client is destroyed but still referenced, so later calls keep going to the same
     * instance.
     */
    void resetSipState() {
        if (sipClient != null) {
            sipClient.destroy();
        }
    }
}
