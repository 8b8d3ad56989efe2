/*
 * Runs one-to-one WebRTC call signaling and recovery on top of BaseRtcManager. Peer messages
 * arrive through the inherited event sinks or MQTT, are filtered by sender and asid, deduplicated
 * by MD5 and handed to signalingClient; the b_2.b_3 and d_2.c_2 callbacks implemented here then
 * drive peerConnectionClient, mostly through postToMain. Outgoing signaling goes through
 * sendMessage, which stamps the asid and publishes on the inherited callback and optionally MQTT,
 * with a bounded queue holding messages until the remote side is ready. A ConnectionState machine,
 * moved by ICE errors, network changes and reconnect, reconnect_ack and net_type_changed messages,
 * tears the peer connection down to CLOSING and rebuilds it in m(). Handshake flags recorded along
 * the way feed getErrorCode and the report sent from destroy().
 */
package com.renvaza.api;

import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bradarex.apprtc.a_2;
import org.bradarex.apprtc.b_2;
import org.bradarex.apprtc.d_2;
import org.bradarex.apprtc.e_2;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CustomizedVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.ICustomizedVideoFrameGenerator;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.voiceengine.WebRtcAudioRecord;

import com.renvaza.audio.StatsCollector;
import com.renvaza.core.event.EventEmitter;
import com.renvaza.core.log.Logger2;
import com.renvaza.common.NetworkUtils;
import com.renvaza.sip.SipStatusManager;
import com.renvaza.error.ErrorCodeParser;
import com.renvaza.b.MqttClient;
import com.renvaza.b.MqttListener;
import com.renvaza.pingback.CallReporter;
import com.renvaza.stats.ChannelCodeMapper;
import com.renvaza.stats.LogHeader;
import com.renvaza.stats.PeerDataLogger;
import com.renvaza.util.Md5Utils;

/**
 * Most callbacks here hand their work to postToMain before touching call state. m(), onMessage,
 * c(String), a(String, String), a(String, boolean), the network change sink and the audio record
 * callback act on the calling thread directly.
 */
public class VideoCallManager extends BaseRtcManager implements StatsCollector.VadEventListener,
        RtcSignalChannel.PhoneStateCallback, MqttListener, b_2.b_3,
        d_2.c_2, WebRtcAudioRecord.WebRtcAudioRecordDataCallback {
    private static final String TAG = "VideoConf";
    private EglBase eglBase;
    private EglBase.Context eglContext;
    /**
     * Role flag that many branches split on. Only the caller sends reconnect and waits for
     * reconnect_ack. Only the callee buffers early ICE candidates and calls e() on a remote
     * description.
     */
    private boolean isCaller;
    private boolean mCameraError;
    private boolean destroyed;
    /**
     * Set true by k() when ICE connects off wifi and by the user's acceptance callback. While it
     * is false on a changed non-wifi network, the ICE-failure handler returns without sending
     * reconnect, and the network sink prompts the user instead.
     */
    private boolean networkChoicePending;
    /**
     * Stamped into every outgoing message by sendMessage and compared against incoming asid
     * fields; an incoming message with no asid passes that comparison.
     */
    private String asid;
    private String peerId;
    private Timer iceTimer;
    /**
     * Milliseconds from connectStartTime to the first ICE connection. k() fills it only while it
     * still equals -1, so later reconnections leave it and connectedTime unchanged.
     */
    private long iceConnectTime;
    /**
     * Base for the delay values logged by the SDP, candidate and room callbacks; l() resets it on
     * each disconnect, so later delays are measured from the drop.
     */
    private long iceTimestamp;
    private CallReporter callReporter;
    private boolean callRequested;
    private boolean callAccepted;
    private boolean peerReady;
    /**
     * localSdpSent, localCandidatesReady, remoteSdpReceived and remoteCandidatesReceived record
     * handshake progress. getErrorCode checks them in a role-specific order to pick the
     * end-of-call report code.
     */
    private boolean localSdpSent;
    private boolean localCandidatesReady;
    private boolean remoteSdpReceived;
    private boolean remoteCandidatesReceived;
    private boolean errorNotified;
    /**
     * Set for any peer-connection error reported without the exception flag; getErrorCode returns
     * "106" for it when every handshake step completed and no fatal error was recorded.
     */
    private boolean peerError;
    private long connectStartTime;
    private long startTime;
    private long connectedTime;
    private String sessionId;
    private boolean iceConnected;
    private boolean iceActive;
    /**
     * Remote candidates that reach the callee before its remote description is applied. The list
     * is created lazily and replayed in arrival order by a(SessionDescription, Map).
     */
    private List<IceCandidate> pendingIceCandidates;
    private boolean peerAnswered;
    /**
     * Whether the call carries video. A constraints message sets it; when it is false, k() calls
     * peerConnectionClient.j() on each connect and stats are collected as audio-only.
     */
    private boolean videoEnabled;
    /**
     * Caller-side gate for sending: ack_self or accept_self sets it. Until then a(String, String)
     * on the caller only queues.
     */
    private boolean signalingReady;
    /**
     * Callee only. It is set once the remote SDP is applied; after that, candidates go straight to
     * the peer connection instead of the pending list.
     */
    private boolean remoteDescriptionSet;
    private long callDuration;
    private e_2 signalingClient;
    /**
     * connectionParams and roomConnectionParams are kept so m() can initialise a new peer
     * connection and restart signaling after a teardown.
     */
    private d_2.d_3 connectionParams;
    private b_2.a_2 roomConnectionParams;
    private d_2 peerConnectionClient;
    /**
     * Stored by handleRoomConnected; its b flag later selects which signalingClient method sends
     * the local description.
     */
    private b_2.c_2 roomConnectionInfo;
    private VideoCapturer videoCapturer;
    private SurfaceViewRenderer localView;
    private SurfaceViewRenderer remoteView;
    private FrameLayout localContainer;
    private FrameLayout remoteContainer;
    private a_2 audioManager;
    private StatsCollector statsReporter;
    private PeerDataLogger statsCollector;
    private int desiredWidth;
    private int desiredHeight;
    private CallEvents eventListener;
    private CallMediaListener mediaListener;
    /**
     * MD5 hashes of incoming offers, answers and candidates already handled. isNewMessage checks
     * it on both the event sink and the MQTT path, so text delivered on both is processed once. It
     * is cleared when the callee tears down for reconnection, so repeated text from the new round
     * is accepted again.
     */
    private Set<String> sentMessageHashes;
    /**
     * Outgoing signaling held until the remote side is reachable. enqueueMessage bounds it to 100
     * entries and drops the oldest first.
     */
    private List<String> queuedMessages;
    /**
     * Second delivery path. sendAsidMessage publishes on topic asid/peerId, and destroy()
     * disconnects it.
     */
    private MqttClient messageSender;
    /**
     * While true, one remotehandle SIP event is reported. Deny, busy and accept responses clear
     * it, so a remotehandle after any of those is ignored.
     */
    private boolean remoteHandlePending;
    /**
     * remoteAudioOnly and remoteVideoEnabled only ever become true here: each constraints message
     * sets one of them and nothing shown resets either.
     */
    private boolean remoteAudioOnly;
    private boolean remoteVideoEnabled;
    private boolean sinksReady;
    /**
     * Reconnection state machine. CONNECTED follows ICE connection; FAILED follows a fatal
     * peer-connection error or, for the caller, a network change. WAIT_NET_RECOVER or
     * WAIT_RECONNECT_MSG holds while offline or while the callee waits for the caller, and
     * WAIT_ACK_MSG follows the caller's reconnect. CLOSING marks teardown and CONNECTING begins
     * once m() starts a rebuild. The teardown handlers skip CLOSING and CONNECTING, so repeated
     * messages do not restart a rebuild in progress.
     */
    private enum ConnectionState {
        NULL,
        CONNECTING,
        CONNECTED,
        FAILED,
        WAIT_NET_RECOVER,
        WAIT_RECONNECT_MSG,
        WAIT_ACK_MSG,
        CLOSING
    }
    /**
     * Network type and, on wifi, SSID captured when ICE connects. isNetworkChanged compares the
     * current network against these two values.
     */
    private int connectNetType;
    private String connectSubType;
    private ConnectionState connectionState;
    /**
     * One timer shared by every reconnect wait. Each path cancels or reuses it, and ReconnectTask
     * cancels and nulls it when it gives up.
     */
    private Timer reconnectTimer;
    /**
     * Ensures the callee calls e() for only one remote description per connection round; reconnect
     * teardown resets it.
     */
    private boolean remoteSdpHandled;
    /**
     * Selects ReconnectTask's behaviour. When true, each tick resends reconnect (caller with a
     * network); when false, the first tick fails the call with 102 (the 30-second waits).
     */
    private boolean retryOnNoAnswer;
    /**
     * Number of reconnect resends made by ReconnectTask in the current wait; each path that
     * schedules the task resets it to zero.
     */
    private int reconnectAttempts;
    private boolean callFailed;
    private boolean callFinished;
    /**
     * When canShowPrompt is false, the network sink only records pendingPrompt instead of asking
     * the user; destroy() clears canShowPrompt.
     */
    private boolean canShowPrompt;
    private boolean pendingPrompt;
    /**
     * Counters behind the ready flags. The third local or remote candidate marks that side ready,
     * and iceConnectCount > 0 means ICE connected at least once, which gates every reconnection
     * path.
     */
    private int localCandidateCount;
    private int remoteCandidateCount;
    private int iceConnectCount;
    private CaptureMode captureMode;
    private ICustomizedVideoFrameGenerator customFrameGenerator;

    /**
     * All fields keep their Java defaults here. destroy(), isNewMessage and the callbacks
     * dereference eglBase, callback, callReporter and sentMessageHashes, so those need values
     * before such calls.
     */
    protected VideoCallManager() {
        super(null, null);
    }

    /**
     * SIP-level events arrive as three strings in args: event name, sender id and reason. The work
     * is posted, and it is dropped when no eventListener is set.
     */
    @Override
    protected EventEmitter.Listener createSipEventSink() {
        return new EventEmitter.Listener() {
            @Override
            public void onEvent(final Object... args) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener == null) {
                            return;
                        }

                        String event = (String) args[0];
                        String from = (String) args[1];
                        String reason = (String) args[2];
                        // Events from any peer other than the one this call is with are logged and
                        // dropped.
                        if (!from.equals(peerId)) {
                            Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Filter this sip event : " + event + ", wrong peer id : " + from);
                            return;
                        }

                        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Got a sip event : " + event + ", from : " + from);
                        switch (event) {
                            case "remotehandle":
                                // Reported at most once, because the flag is cleared here as well
                                // as by deny, busy and accept messages.
                                if (remoteHandlePending) {
                                    eventListener.onCallHandledRemotely();
                                    remoteHandlePending = false;
                                }
                                break;
                            case "callfailure":
                                // The reason text becomes a numeric code through ErrorCodeParser
                                // before it reaches the listener.
                                int errorCode = ErrorCodeParser.parseErrorCode(reason);
                                eventListener.onCallFailure(errorCode);
                                break;
                            case "negotiatevcodec":
                                Logger2.warn(TAG, "RTCPeerCallGroupSipManager", "Not Support now.");
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        };
    }

    /**
     * Peer messages arrive as sender id in args[0] and JSON text in args[1]. Types other than
     * groupChat are signaling and must come from peerId. groupChat messages carry call status and
     * are checked only against the asid. Malformed JSON is reported as error 306.
     */
    @Override
    protected EventEmitter.Listener createEventSink() {
        return new EventEmitter.Listener() {
            @Override
            public void onEvent(final Object... args) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        String from = (String) args[0];
                        String data = (String) args[1];
                        try {
                            final JSONObject message = new JSONObject(data);
                            String type = message.optString("type");
                            // A message with no type, or an empty type, is ignored without
                            // logging.
                            if (TextUtils.isEmpty(type)) {
                                return;
                            }

                            if (!type.equals("groupChat")) {
                                String indicator;
                                // Messages that are not groupChat and come from any other sender
                                // fall through to the warning at the end of this block.
                                if (peerId.equals(from)) {
                                    String messageAsid = message.optString("asid");
                                    // Only a present asid that differs from the call's rejects the
                                    // message; a message with no asid is accepted.
                                    if (!TextUtils.isEmpty(messageAsid) && !messageAsid.equals(asid)) {
                                        Logger2.warn(TAG, "RTCPeerCallGroupSipManager", "receive sip msg with wrong asid.");
                                        return;
                                    }

                                    switch (type) {
                                        case "offer":
                                            // Offer, answer and candidate each go to a different
                                            // signalingClient method, and only the first time
                                            // their exact text is seen. onMessage shares the same
                                            // hash set, so a message delivered on both paths is
                                            // processed once.
                                            if (isNewMessage(data) && signalingClient != null) {
                                                signalingClient.a(data);
                                            }
                                            return;
                                        case "answer":
                                            if (isNewMessage(data) && signalingClient != null) {
                                                signalingClient.b(data);
                                            }
                                            return;
                                        case "candidate":
                                            if (isNewMessage(data) && signalingClient != null) {
                                                signalingClient.c(data);
                                            }
                                            return;
                                        // Callee side of the reconnect handshake. It stops the
                                        // 30-second wait, sends an acknowledgement, then tears
                                        // down the peer connection and signaling so that m()
                                        // rebuilds them. The ack is sent even when a rebuild is
                                        // already under way, but teardown is skipped in CLOSING or
                                        // CONNECTING, so the caller's once-a-second resends do not
                                        // restart it.
                                        case "reconnect": {
                                            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "receive reconnect msg");
                                            if (!isCaller) {
                                                if (reconnectTimer != null) {
                                                    reconnectTimer.cancel();
                                                    reconnectTimer = null;
                                                }

                                                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "receive reconnect msg, send ack.");
                                                JSONObject ackMsg = new JSONObject();
                                                try {
                                                    ackMsg.put("type", "reconnect_ack");
                                                } catch (JSONException e) {
                                                    throw new RuntimeException(e);
                                                }
                                                // Passing false keeps the ack on the callback path
                                                // only. The ack bypasses a(String, String), so no
                                                // queueing applies.
                                                sendMessage(peerId, ackMsg.toString(), false);

                                                if (connectionState != ConnectionState.CLOSING
                                                        && connectionState != ConnectionState.CONNECTING) {
                                                    connectionState = ConnectionState.CLOSING;

                                                    if (peerConnectionClient != null) {
                                                        peerConnectionClient.c();
                                                        peerConnectionClient = null;
                                                    }

                                                    if (signalingClient != null) {
                                                        signalingClient.c();
                                                    }

                                                    // Clearing the hashes and remoteSdpHandled lets the
                                                    // caller's new offer and candidates be processed and
                                                    // answered even if their text repeats earlier
                                                    // messages.
                                                    sentMessageHashes.clear();
                                                    remoteSdpHandled = false;
                                                }
                                            }
                                            return;
                                        }
                                        // Caller side: only an ack that arrives while in
                                        // WAIT_ACK_MSG counts, and acks in any other state are
                                        // ignored. It stops the resend timer and drops the peer
                                        // connection; m() then rebuilds because the state is
                                        // CLOSING.
                                        case "reconnect_ack": {
                                            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "receive reconnect_ack.");
                                            if (isCaller && (connectionState == ConnectionState.WAIT_ACK_MSG)) {
                                                connectionState = ConnectionState.CLOSING;

                                                if (reconnectTimer != null) {
                                                    reconnectTimer.cancel();
                                                    reconnectTimer = null;
                                                }

                                                if (peerConnectionClient != null) {
                                                    peerConnectionClient.c();
                                                    peerConnectionClient = null;
                                                }
                                            }
                                            return;
                                        }
                                        // The callee sends this after its own network changes
                                        // while connected. The caller responds by tearing down
                                        // directly, without the reconnect and ack exchange, unless
                                        // it is already CLOSING or CONNECTING.
                                        case "net_type_changed": {
                                            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "receive net_type_changed.");
                                            if (isCaller) {
                                                if (connectionState != ConnectionState.CLOSING
                                                        && connectionState != ConnectionState.CONNECTING) {
                                                    connectionState = ConnectionState.CLOSING;
                                                    if (reconnectTimer != null) {
                                                        reconnectTimer.cancel();
                                                        reconnectTimer = null;
                                                    }

                                                    if (peerConnectionClient != null) {
                                                        peerConnectionClient.c();
                                                        peerConnectionClient = null;
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        // The video flag defaults to true when absent, and the
                                        // listener receives its inverse. For example,
                                        // {"constraints":{"video":false}} gives videoEnabled
                                        // false, remoteAudioOnly true and
                                        // onVideoModeChanged(true).
                                        case "constraints": {
                                            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "receive constraints");
                                            JSONObject constraints = message.optJSONObject("constraints");
                                            videoEnabled = constraints.optBoolean("video", true);
                                            if (videoEnabled) {
                                                remoteVideoEnabled = true;
                                            } else {
                                                remoteAudioOnly = true;
                                            }

                                            if (eventListener != null) {
                                                eventListener.onVideoModeChanged(!videoEnabled);
                                            }
                                            return;
                                        }
                                        case "streamState": {
                                            // optBoolean yields false when camera is absent, so a
                                            // bare streamState reports 1; camera on maps to 0.
                                            boolean cameraOn = message.optBoolean("camera");
                                            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "receive stream state change, camera on: " + cameraOn);
                                            if (eventListener != null) {
                                                eventListener.onCameraStateChanged(cameraOn ? 0 : 1);
                                            }
                                            return;
                                        }
                                        default:
                                            indicator = "Unsupport message type! ignore it!";
                                            break;
                                    }
                                } else {
                                    indicator = "It's not the calling peer's message! ignore it!";
                                }
                                Logger2.warn(TAG, "RTCPeerCallGroupSipManager", indicator);
                                return;
                            }

                            // From here on the message is a groupChat status message; this local
                            // asid shadows the field and holds the message's own value.
                            String asid = message.optString("asid");
                            String status = message.optString("status");
                            JSONObject extra = message.optJSONObject("extra");
                            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Got a p2p chat event(asid=" + asid + ", status=" + status + "): " + message);

                            String cacheAsid = getAsid();

                            // The event is rejected only when both asids are non-empty and differ;
                            // if either is empty it is accepted.
                            if (!TextUtils.isEmpty(asid)
                                    && !TextUtils.isEmpty(cacheAsid)
                                    && !asid.equals(cacheAsid)) {
                                Logger2.warn(TAG, "RTCPeerCallGroupSipManager", "Invalid asid, ignore this event");
                                return;
                            }

                            if (!TextUtils.isEmpty(status)) {
                                switch (status) {
                                    // The optional description comes from extra.ptMessage and is
                                    // empty when extra is absent; the same pattern applies to
                                    // cancel_self and accept_self.
                                    case "deny_self": {
                                        String description = "";
                                        if (extra != null) {
                                            description = extra.optString("ptMessage");
                                        }

                                        remoteHandlePending = false;
                                        if (eventListener != null) {
                                            eventListener.onCallDenied(description);
                                        }

                                        break;
                                    }
                                    case "cancel_self": {
                                        String panTaoMessage = "";

                                        if (extra != null) {
                                            panTaoMessage = extra.optString("ptMessage");
                                        }

                                        if (eventListener != null) {
                                            eventListener.onCallCancelled(panTaoMessage);
                                        }
                                        break;
                                    }
                                    case "message": {
                                        String chatMessage = message.optString("content");
                                        if (eventListener != null) {
                                            eventListener.onChatMessage(chatMessage);
                                        }

                                        break;
                                    }
                                    // The callee has answered, so the call is marked accepted and
                                    // signaling ready. flushMessageQueue(true) then sends every
                                    // queued message over both channels and empties the queue.
                                    case "accept_self": {
                                        String callDescription = "";
                                        if (extra != null) {
                                            callDescription = extra.optString("ptMessage");
                                        }

                                        callAccepted = true;
                                        signalingReady = true;
                                        peerAnswered = true;
                                        remoteHandlePending = false;
                                        flushMessageQueue(true);

                                        if (eventListener != null) {
                                            eventListener.onCallAccepted(callDescription);
                                        }

                                        break;
                                    }
                                    // callFinished guards the listener, so repeated bye messages
                                    // end the call only once.
                                    case "bye_self":
                                        if (!callFinished) {
                                            callFinished = true;
                                            if (eventListener != null) {
                                                eventListener.onCallFinished();
                                            }
                                        }
                                        break;
                                    // Acts on the first ack only. It opens the caller's send gate
                                    // and resends the queue without clearing it, so those same
                                    // messages go out again when accept_self later flushes and
                                    // clears.
                                    case "ack_self":
                                        if (!signalingReady) {
                                            signalingReady = true;
                                            flushMessageQueue(false);

                                            if (eventListener != null) {
                                                eventListener.onCallAcked();
                                            }
                                        }
                                        break;
                                    case "busy_self": {
                                        remoteHandlePending = false;
                                        if (eventListener != null) {
                                            eventListener.onBusy();
                                        }

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                        } catch (JSONException e) {
                            // Any JSON parse or access failure in either branch becomes listener
                            // error 306; no state is changed.
                            Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Error : " + e.getMessage());

                            if (eventListener != null) {
                                eventListener.onError(306);
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    protected void onSinksReady() {
        sinksReady = true;
    }

    /**
     * Two passes over the enumerator's devices. The first front-facing device that yields a
     * capturer wins; otherwise the first other device that does. It returns null when the device
     * list is empty or every createCapturer call returns null. No camera event handler is passed.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Returns null unless both desired dimensions are positive. For example, 1280x720 gives
     * {"Desired-Resolution": {"w":1280,"h":720}}, the key that a(SessionDescription, Map) looks
     * for on receipt. If a JSON put fails, an empty map is returned rather than null.
     */
    private Map<String, Object> buildExtraParams() {
        if (desiredWidth > 0 && desiredHeight > 0) {
            Map<String, Object> extraParams = new HashMap<>();
            try {
                JSONObject resolution = new JSONObject();
                resolution.put("w", desiredWidth);
                resolution.put("h", desiredHeight);
                extraParams.put("Desired-Resolution", resolution);
                return extraParams;
            } catch (JSONException e) {
                e.printStackTrace();
                return extraParams;
            }
        }
        return null;
    }

    // Remote session description received, with its extra parameters.
    @Override
    public void a(final SessionDescription sdp, final Map<String, Object> extraParams) {
        // delta is taken before posting, so the logged delay excludes time spent waiting in the
        // posted queue.
        final long delta = System.currentTimeMillis() - iceTimestamp;
        postToMain(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onRemoteDescription");
                // Marked before the null check, so the report counts the SDP as received even if
                // it arrives after the peer connection was dropped.
                remoteSdpReceived = true;

                if (peerConnectionClient == null) {
                    Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Received remote SDP for non-initilized peer connection.");
                    return;
                }

                // The key match ignores case. A value that is not a JSONObject is caught and
                // logged, and that entry is skipped. For example, w=640 and h=360 lead to
                // peerConnectionClient.a(640, 360, 15).
                for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
                    Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onRemoteDescription extra key=" + entry.getKey() + ", value=" + entry.getValue());
                    if (!TextUtils.isEmpty(entry.getKey())
                            && "Desired-Resolution".equalsIgnoreCase(entry.getKey())) {
                        try {
                            JSONObject latestWH = (JSONObject) entry.getValue();
                            int width = latestWH.optInt("w");
                            int height = latestWH.optInt("h");
                            peerConnectionClient.a(width, height, 15);
                        } catch (Exception e) {
                            Logger2.error(TAG, "RTCPeerCallGroupSipManager", e.getMessage());
                        }
                    }
                }

                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Received remote " + sdp.type + ", delay=" + delta + "ms");
                // Applied before the buffered candidates below, because the callee holds
                // candidates until exactly this point.
                peerConnectionClient.a(sdp);

                // Callee only: buffered candidates are replayed in arrival order and the list is
                // emptied.
                if (!isCaller) {
                    remoteDescriptionSet = true;
                    if (pendingIceCandidates != null) {
                        for (IceCandidate pending : pendingIceCandidates) {
                            peerConnectionClient.a(pending);
                        }
                        pendingIceCandidates.clear();
                    }
                }

                if (!isCaller) {
                    // A second remote description in the same round is still applied above but
                    // does not trigger e() again; only reconnect teardown resets the flag.
                    if (remoteSdpHandled) {
                        Logger2.warn(TAG, "RTCPeerCallGroupSipManager", "Already receive remote sdp, ignore it and ignore create answer.");
                        return;
                    }

                    remoteSdpHandled = true;
                    Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Creating ANSWER...");
                    peerConnectionClient.e();
                }
            }
        });
    }

    // Remote ICE candidate received.
    @Override
    public void b(final IceCandidate candidate) {
        // delta is measured before posting, as in the other signaling callbacks.
        final long delta = System.currentTimeMillis() - iceTimestamp;
        postToMain(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onRemoteIceCandidate");
                // Counted before the null check, so the third remote candidate marks
                // remoteCandidatesReceived for getErrorCode even if it cannot be applied.
                remoteCandidateCount++;
                if (remoteCandidateCount >= 3) {
                    remoteCandidatesReceived = true;
                }

                if (peerConnectionClient == null) {
                    Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Received ICE candidate for non-initilized peer connection.");
                    return;
                }
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Received remote Ice Candidate, delay=" + delta + "ms");

                // A callee that has not applied the remote description yet buffers the candidate,
                // since WebRTC needs a remote description before candidates can be added; the
                // caller applies every candidate immediately.
                if (!isCaller && !remoteDescriptionSet) {
                    if (pendingIceCandidates == null) {
                        pendingIceCandidates = new CopyOnWriteArrayList<>();
                    }

                    pendingIceCandidates.add(candidate);
                } else {
                    peerConnectionClient.a(candidate);
                }

            }
        });
    }

    // Signaling channel closed.
    @Override
    public void i() {

    }

    // Signaling channel error.
    @Override
    public void c(final String description) {
        // Only logs and reports 306; no state change or teardown happens here.
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onChannelError : " + description);
        if (eventListener != null) {
            eventListener.onError(306);
        }
    }

    // Sends a signaling message to the partner, or queues it until the peer is ready.
    @Override
    public void a(String partnerId, String message) {
        // Outgoing signaling routing. The callee sends once peerReady is set and otherwise queues.
        // The caller sends once signalingReady is set, and in every case also adds the message to
        // the queue, which ack_self and accept_self later flush.
        if (partnerId == null || message == null) {
            Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Error : parternerId or message is null!");
            if (eventListener != null) {
                eventListener.onError(306);
            }
        }

        if (!isCaller) {
            if (peerReady) {
                // !iceConnected means the message also goes out over MQTT until the first ICE
                // connection; after that, only the callback path is used.
                sendMessage(partnerId, message, !iceConnected);
                return;
            }
            if (queuedMessages == null) {
                queuedMessages = new CopyOnWriteArrayList<>();
            }
        } else {
            if (signalingReady) {
                sendMessage(partnerId, message, !iceConnected);
            }
            if (queuedMessages == null) {
                queuedMessages = new CopyOnWriteArrayList<>();
            }
        }
        enqueueMessage(message);
    }

    /**
     * Forwards the value unchanged to onAudioLevelChanged through postToMain.
     */
    @Override
    public void onAudioDeviceChanged(final int volume) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null) {
                    mediaListener.onAudioLevelChanged(volume);
                }
            }
        });
    }

    // Local ICE candidate gathered; send it to the remote side.
    @Override
    public void a(final IceCandidate candidate) {
        // Counts local candidates, with the third one marking localCandidatesReady, and passes
        // each to signalingClient.a. Once signalingClient is null, candidates are still counted
        // but not sent.
        final long delta = System.currentTimeMillis() - iceTimestamp;
        postToMain(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onIceCandidate");
                localCandidateCount++;
                if (localCandidateCount >= 3) {
                    localCandidatesReady = true;
                }

                if (signalingClient != null) {
                    Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Sending Ice Candidate, delay=" + delta + "ms");
                    signalingClient.a(candidate);
                }
            }
        });
    }

    // ICE candidates removed.
    @Override
    public void a(final IceCandidate[] candidates) {
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onIceCandidatesRemoved");
    }

    // ICE connected.
    @Override
    public void k() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onIceConnected");

                // iceConnected stays true for the rest of the call, while iceActive follows each
                // connect and disconnect.
                iceActive = true;
                iceConnected = true;
                // First connection only: it records setup time and connect time and opens the
                // stats logger. A reconnection keeps the first values.
                if (iceConnectTime == -1L) {
                    iceConnectTime = System.currentTimeMillis() - connectStartTime;
                    connectedTime = System.currentTimeMillis();
                    startStatsCollector();
                }

                // Counts every connection, including reconnections; the network sink and the error
                // handler use a count above zero to know the call was live once.
                iceConnectCount++;

                if (!videoEnabled) {
                    Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "receive a audio call, stop local video publish");
                    if (peerConnectionClient != null) {
                        peerConnectionClient.j();
                    }
                }

                if (eventListener != null) {
                    // When a listener is set but the peer connection is already gone, the method
                    // returns early, skipping the state change, network snapshot, timer cancel and
                    // audio routing below.
                    if (peerConnectionClient == null) {
                        Logger2.warn(TAG, "RTCPeerCallGroupSipManager", "Call is connected in closed or error state");
                        return;
                    }

                    peerConnectionClient.a(true, 1000);
                    eventListener.onCallConnected();
                }

                connectionState = ConnectionState.CONNECTED;
                // Snapshot of the network the call is live on. On wifi, the SSID is stored and
                // networkChoicePending cleared. Otherwise networkChoicePending is set, so a later
                // failure on mobile data reconnects without prompting.
                connectNetType = NetworkUtils.getNetworkCode(appContext);

                if (connectNetType != NetworkUtils.NETWORK_WIFI) {
                    networkChoicePending = true;
                } else {
                    networkChoicePending = false;
                    connectSubType = NetworkUtils.getWifiSsid(appContext);
                }

                // A successful connection ends any pending wait, so both timers are stopped.
                if (iceTimer != null) {
                    iceTimer.cancel();
                    iceTimer = null;
                }

                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }

                // Audio routing follows RtcConfig's speaker setting: d() when the speaker is on,
                // c() otherwise.
                if (audioManager != null) {
                    audioManager.a(true);

                    if (RtcConfig.getInstance().isSpeakerOn()) {
                        audioManager.d();
                    } else {
                        audioManager.c();
                    }

                }
            }
        });
    }

    // ICE disconnected.
    @Override
    public void l() {
        // The listener hears of the disconnect before the state decision below.
        postToMain(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onIceDisconnected");

                if (eventListener != null) {
                    eventListener.onCallDisconnected();
                }

                iceActive = false;
                iceTimestamp = System.currentTimeMillis();

                int netType = NetworkUtils.getNetworkCode(appContext);
                // With no network, either role moves to WAIT_NET_RECOVER. With a network, the
                // caller returns and keeps its current state, while the callee moves to
                // WAIT_RECONNECT_MSG.
                if (netType == NetworkUtils.NETWORK_NONE) {
                    Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "net is unavailable.");
                    connectionState = ConnectionState.WAIT_NET_RECOVER;
                } else {
                    if (isCaller) {
                        return;
                    }
                    connectionState = ConnectionState.WAIT_RECONNECT_MSG;
                }
            }
        });
    }

    // Peer connection closed; reconnects when closing was requested.
    @Override
    public void m() {
        // Rebuild step of every reconnect. A close acts only when a handler set CLOSING; in any
        // other state it is just logged. The state becomes CONNECTING first, then the object from
        // d_2.a() is initialised with connectionParams and signaling restarts with
        // roomConnectionParams. If d_2.a() returns null, the state stays CONNECTING with no peer
        // connection.
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onPeerConnectionClosed");
        if (connectionState == ConnectionState.CLOSING) {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "connectToParterner...");
            connectionState = ConnectionState.CONNECTING;
            peerConnectionClient = d_2.a();
            if (peerConnectionClient != null) {
                peerConnectionClient.a(appContext, connectionParams, this);
                if (signalingClient != null) {
                    signalingClient.a(roomConnectionParams, isCaller);
                }
            }
        }
    }

    // Peer connection statistics.
    @Override
    public void a(final StatsReport[] reports) {
        // The three collectors are fed on the calling thread, and only the listener callback is
        // posted. statsCollector exists only from the first ICE connection until destroy(), and
        // not at all if its open() failed.
        if (statsReporter != null) {
            statsReporter.collect(reports, !videoEnabled);
        }

        if (statsCollector != null) {
            statsCollector.logStats(reports);
        }

        if (callReporter != null) {
            callReporter.addStats(reports);
        }

        postToMain(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onStats(reports);
                }
            }
        });
    }

    // Peer connection error; a failed ICE connection starts the reconnect flow.
    @Override
    public void a(String description, boolean exception) {
        // Two kinds of error. With exception false, the description maps to a listener code and
        // the connection state is left alone. With exception true, the state becomes FAILED. Only
        // "ICE connection failed." after at least one successful connection enters reconnection;
        // any other such error marks the call failed with code 101.
        Logger2.error(TAG, "RTCPeerCallGroupSipManager", "onPeerConnectionError error: " + description);

        if (!exception) {
            peerError = true;
            // Checks run in this order, so a description containing several markers maps to the
            // first. A camera error sets mCameraError even when video is off, but then the
            // listener is not told.
            if (description.contains("[Camera error]")) {
                if (eventListener != null && videoEnabled) {
                    eventListener.onError(302);
                }

                mCameraError = true;
            } else if (description.contains("[MediaCodecVideoDecoder error]")) {
                if (eventListener != null) {
                    eventListener.onError(304);
                }
            } else if (description.contains("[MediaCodecVideoEncoder error]")) {
                if (eventListener != null) {
                    eventListener.onError(305);
                }
            } else if (eventListener != null) {
                eventListener.onError(306);
            }

        } else {

            connectionState = ConnectionState.FAILED;
            if (description.contains("ICE connection failed.") && iceConnectCount != 0) {
                if (description.contains("ICE connection failed.")) {
                    if (isCaller) {
                        // Caller offline: a one-shot 30-second wait with retryOnNoAnswer false, so
                        // ReconnectTask fails the call with 102 unless startReconnect cancels the
                        // timer first when the network returns.
                        if (NetworkUtils.getNetworkCode(appContext) == NetworkUtils.NETWORK_NONE) {
                            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "ActivedNetWorkType is NET_SUB_TYPE_NONE and wait net recover.");
                            if (reconnectTimer == null) {
                                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "create Timer wait for localnet recover.");
                                reconnectTimer = new Timer();
                            }

                            reconnectAttempts = 0;
                            retryOnNoAnswer = false;

                            reconnectTimer.schedule(new ReconnectTask(), 30 * 1000);

                        } else {
                            int netSubType = NetworkUtils.getNetworkCode(appContext);

                            // If the network changed to a non-wifi one and the user has not yet
                            // chosen, the method returns with the state left FAILED. The network
                            // sink then prompts, and the acceptance callback calls startReconnect.
                            if (isNetworkChanged(netSubType, connectNetType, connectSubType)) {
                                if (netSubType != NetworkUtils.NETWORK_WIFI) {
                                    if (!networkChoicePending) {
                                        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "wait user make choice. ");
                                        return;
                                    }
                                }
                            }

                            // Same steps as startReconnect: send reconnect, wait for the ack and
                            // resend every second. The first tick comes after 1 s; without an ack,
                            // the 22nd tick, after 21 resends, reports 102.
                            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onPeerConnectionError,send reconnect msg.");
                            JSONObject reconnectMsg = new JSONObject();
                            try {
                                reconnectMsg.put("type", "reconnect");
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }

                            connectionState = ConnectionState.WAIT_ACK_MSG;
                            sendMessage(peerId, reconnectMsg.toString(), false);

                            if (reconnectTimer == null) {
                                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "create mReconnectTimer.");
                                reconnectTimer = new Timer();
                            }

                            reconnectAttempts = 0;
                            retryOnNoAnswer = true;

                            reconnectTimer.schedule(new ReconnectTask(), 1000, 1000);
                        }
                    } else {
                        // The callee waits 30 s for the caller's reconnect. With retryOnNoAnswer
                        // false, the single tick fails the call with 102 unless a reconnect
                        // message cancels the timer first.
                        if (reconnectTimer == null) {
                            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "create mReconnectTimer for answer side.");
                            reconnectTimer = new Timer();
                        }

                        connectionState = ConnectionState.WAIT_RECONNECT_MSG;

                        reconnectAttempts = 0;
                        retryOnNoAnswer = false;

                        reconnectTimer.schedule(new ReconnectTask(), 30 * 1000);
                    }
                }
            } else {
                // errorNotified makes getErrorCode report 101 when no handshake step is missing.
                Logger2.error(TAG, "RTCPeerCallGroupSipManager", "onPeerConnectionError, unhandled, exit");

                callFailed = true;
                errorNotified = true;
                Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Error : " + ErrorMessages.describe(101));

                if (eventListener != null) {
                    eventListener.onError(101);
                }

            }
        }
    }

    @Override
    public void n() {

    }

    @Override
    public void onFailure(String error) {

    }

    /**
     * MQTT path for signaling, used alongside the event sink. Unlike the sink, it filters by role
     * (offers only reach a callee, answers only a caller) and does not check the sender. It runs
     * without postToMain. A message without type makes getString throw, and the exception is only
     * printed.
     */
    @Override
    public void onMessage(String message) {
        try
        {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "mqtt onMessageReceived: " + message);
            final JSONObject json = new JSONObject(message);
            String type = json.getString("type");

            String eventAsid = json.optString("asid");

            if (!TextUtils.isEmpty(eventAsid) && !eventAsid.equals(asid)) {
                Logger2.warn(TAG, "RTCPeerCallGroupSipManager", "receive queued sip msg with wrong asid.");
                return;
            }

            switch (type) {
                case "offer":
                    if (isCaller) {
                        return;
                    }

                    if (isNewMessage(message)) {
                        if (signalingClient != null) {
                            signalingClient.a(message);
                        }
                    }
                    break;
                case "answer":
                    if (!isCaller) {
                        return;
                    }
                    if (isNewMessage(message)) {
                        if (signalingClient != null) {
                            signalingClient.b(message);
                        }
                    }
                    break;
                case "candidate":
                    if (isNewMessage(message)) {
                        if (signalingClient != null) {
                            signalingClient.c(message);
                        }
                    }

                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check and record in one step. The first call with a given text stores its MD5 and returns
     * true; later calls with identical text return false until the set is cleared. Text that
     * differs only in whitespace or key order hashes differently and counts as new.
     */
    private boolean isNewMessage(String message) {
        String md5 = Md5Utils.md5(message);
        if (sentMessageHashes.contains(md5)) {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "message md5 false");
            return false;
        } else {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "message md5 true");
            sentMessageHashes.add(md5);
            return true;
        }
    }

    // -------------------------------------------------------------------
    // Helper functions.
    private void sendMessage(String peer, String message, boolean dataChannel) {
        // Each outgoing message gets the current asid stamped in when one is known and goes
        // through the inherited callback; with dataChannel true, it is also published over MQTT. A
        // null callback skips that path without error.
        if (!TextUtils.isEmpty(asid)) {
            message = addAsid(message, asid);
        }

        if (callback != null) {
            callback.publish(peer, message);
        }

        if (dataChannel) {
            sendAsidMessage(message);
        }
    }

    /**
     * The topic joins asid and peerId with a slash, so asid "x1" and peer "p2" give "x1/p2".
     * Nothing is sent without an MQTT client or an asid.
     */
    private void sendAsidMessage(String message) {
        if (messageSender != null && !TextUtils.isEmpty(asid)) {
            String topic = asid + "/" + peerId;
            messageSender.publish(topic, message);
        }
    }

    /**
     * Overwrites any asid already in the message; if sipMsg is not a JSON object, the original
     * text is returned unchanged.
     */
    private String addAsid(String sipMsg, String asid) {
        try {
            JSONObject jsonObject = new JSONObject(sipMsg);
            jsonObject.put("asid", asid);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return sipMsg;
        }
    }

    /**
     * flush decides whether the queue is emptied afterwards. ack_self passes false and keeps the
     * messages; accept_self passes true.
     */
    private void flushMessageQueue(boolean flush) {
        // A missing queue counts as empty. Every queued message is sent over both
        // channels.
        if (queuedMessages != null && queuedMessages.size() > 0) {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Still have " + queuedMessages.size() + " messages at queue messages buffer, check it.");
            // CopyOnWriteArrayList iterates over a snapshot, so messages queued while this loop
            // sends are left for a later flush.
            for (String message : queuedMessages) {
                sendMessage(peerId, message, true);
            }

            if (flush) {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Clear queue messages buffer.");
                clearMessageQueue();
            } else {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Don't clear queue messages buffer.");
            }
        } else {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "No message at queue messages buffer.");
        }
    }

    private void clearMessageQueue() {
        if (queuedMessages != null) {
            queuedMessages.clear();
        }
    }

    /**
     * Bounded FIFO of 100 entries. At 100 entries, index 0 is removed before adding, so the 101st
     * message evicts the first.
     */
    private void enqueueMessage(String message) {
        if (this.queuedMessages == null) {
            this.queuedMessages = new CopyOnWriteArrayList<>();
        }

        if (this.queuedMessages.size() >= 100) {
            this.queuedMessages.remove(0);
        }

        this.queuedMessages.add(message);
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Add a message in queue message buffer first.");
    }

    /**
     * The result is also stored in the videoCapturer field. It returns null when the custom
     * generator is missing or no camera yields a capturer, and handleRoomConnected passes that
     * null on. Camera1Enumerator(true) asks WebRTC to capture to a texture.
     */
    private VideoCapturer createVideoCapturer() {
        if (captureMode == CaptureMode.CUSTOM_CAPTURE) {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Creating customized video capturer.");
            videoCapturer = createCustomCapturer();
        } else {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        }

        if (videoCapturer == null) {
            Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Failed to create video capture");
            return null;
        }

        return videoCapturer;
    }

    private VideoCapturer createCustomCapturer() {
        if (customFrameGenerator != null) {
            return new CustomizedVideoCapturer(customFrameGenerator);
        } else {
            Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Failed to create custom capturer: frame generator is null.");
            return null;
        }
    }

    /**
     * Called only on the first ICE connection. The logger is discarded when open() fails, so
     * a(StatsReport[]) then skips it.
     */
    private void startStatsCollector() {
        LogHeader header = new LogHeader();
        header.callId = ChannelCodeMapper.mapCode();
        header.userId = asid;
        header.roomId = sessionId;
        statsCollector = new PeerDataLogger(header, RtcConfig.getInstance().isStatsEnabled());
        if (!statsCollector.open()) {
            statsCollector = null;
        }
    }

    private void stopStatsCollector() {
        if (statsCollector != null) {
            statsCollector.close();
            statsCollector = null;
        }
    }

    /**
     * A different network type counts as a change, and on wifi with a recorded SSID, a different
     * SSID does too. For example: wifi to cellular gives true; wifi SSID A to B gives true;
     * cellular to cellular gives false; wifi with no recorded SSID gives false.
     */
    private boolean isNetworkChanged(int curNetType, int connectNetType, String connectSubtype) {
        if (curNetType != connectNetType) {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "net type changed");
            return true;
        } else {
            if (curNetType == NetworkUtils.NETWORK_WIFI) { //wifi
                if (connectSubtype != null) {
                    String curSubType = NetworkUtils.getWifiSsid(appContext);
                    if (!connectSubtype.equals(curSubType)) {
                        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "wifi net type changed");
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    protected void onNetworkChanged(boolean connected) {

    }

    // Remote stream added.
    @Override
    public void a(final MediaStream stream) {

    }

    // Remote stream removed.
    @Override
    public void b(final MediaStream stream) {

    }

    /**
     * Teardown that runs once, guarded by destroyed. Timers stop first so no further reconnect
     * ticks are scheduled. Signaling and the peer connection go before the views handed to it in
     * handleRoomConnected are released. reportCallEnd runs after the stats logger closes and
     * before the shared callback and service registration are released, and super.destroy() comes
     * last. callDuration uses connectedTime, which only k() sets.
     */
    @Override
    public void destroy() {
        if (destroyed) {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Has already destroy the resources");
            return;
        }

        destroyed = true;
        callDuration = System.currentTimeMillis() - connectedTime;

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        canShowPrompt = false;
        if (signalingClient != null) {
            signalingClient.b();
            signalingClient = null;
        }

        if (peerConnectionClient != null) {
            peerConnectionClient.b(true);
            peerConnectionClient.c(false);
            peerConnectionClient.c();
            peerConnectionClient = null;
        }

        if (localView != null) {
            localView.release();
            localView = null;
        }

        if (remoteView != null) {
            remoteView.release();
            remoteView = null;
        }

        if (localContainer != null) {
            localContainer.removeAllViews();
            localContainer = null;
        }

        if (remoteContainer != null) {
            remoteContainer.removeAllViews();
            remoteContainer = null;
        }

        if (audioManager != null) {
            audioManager.b();
            audioManager = null;
        }

        if (statsReporter != null) {
            statsReporter.stop();
        }

        if (messageSender != null) {
            messageSender.disconnect();
        }

        WebRtcAudioRecord.setRecordDataCallback(null);
        stopStatsCollector();
        eglBase.release();
        reportCallEnd();
        callback.clearSubscriptions();
        callback.close();
        callback.release();
        ServiceLocator.getInstance().clearManager();
        SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.IDLE);
        super.destroy();
    }

    public String getAsid() {
        return this.asid;
    }

    // Local session description created; send it as offer or answer.
    @Override
    public void a(final SessionDescription sdp) {
        // The local description is sent through signalingClient.a or signalingClient.b according
        // to roomConnectionInfo.b, the same flag handleRoomConnected used, so handleRoomConnected
        // must have run first. buildExtraParams attaches the desired resolution when one is set.
        // delta is taken before posting.
        final long delta = System.currentTimeMillis() - iceTimestamp;
        postToMain(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onLocalDescription");
                // Set before the null check, so getErrorCode treats the SDP as sent even when no
                // signaling client remains.
                localSdpSent = true;
                if (signalingClient != null) {
                    Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "Sending " + sdp.type + ", delay=" + delta + "ms");
                    if (roomConnectionInfo.b) {
                        signalingClient.a(sdp, buildExtraParams());
                    } else {
                        signalingClient.b(sdp, buildExtraParams());
                    }
                }
            }
        });
    }

    // ICE gathering completed.
    @Override
    public void j() {
        final long delta = System.currentTimeMillis() - iceTimestamp;
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onIceGatheringComplete");
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "ICE gathering completed, delay=" + delta + "ms");
    }

    // Connected to the room.
    @Override
    public void a(final b_2.c_2 params) {
        // Posted so that room setup runs in the same context as the other signaling handlers.
        postToMain(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onConnectedToRoom");
                handleRoomConnected(params);
            }
        });
    }

    /**
     * Needs an existing peerConnectionClient; otherwise even the room info is not stored. It saves
     * params for a(SessionDescription), creates the capturer, and passes the EGL context, both
     * views, the capturer (possibly null) and the room info to peerConnectionClient.a. The b flag
     * then selects the next step: peerConnectionClient.d() when true, signalingClient.a() when
     * false.
     */
    private void handleRoomConnected(final b_2.c_2 params) {
        final long delta = System.currentTimeMillis();
        final long connectToRoomCost = delta - iceTimestamp;
        if (peerConnectionClient == null) {
            Logger2.error(TAG, "RTCPeerCallGroupSipManager", "ConnectedToRoomInternal for non-initilized peer connection.");
            return;
        }

        roomConnectionInfo = params;

        videoCapturer = createVideoCapturer();
        peerConnectionClient.a(
                eglContext, localView, remoteView, videoCapturer,
                roomConnectionInfo);

        if (roomConnectionInfo.b) {
            peerConnectionClient.d();
        } else {
            if (signalingClient != null) {
                signalingClient.a();
            }
        }
    }

    /**
     * Reacts to connectivity reports, where args[0] is true when a network is available; reports
     * of no network are ignored. First, if the call was live and the network differs from the one
     * it connected on, the caller marks itself FAILED, while a connected callee notifies the
     * caller and tears down its own side. Second, it either prompts about mobile data or lets a
     * failed caller reconnect. It runs without postToMain.
     */
    @Override
    protected EventEmitter.Listener createNetworkChangeSink() {
        return new EventEmitter.Listener() {
            @Override
            public void onEvent(Object... args) {
                boolean available = (Boolean) args[0];
                if (available) {
                    int netType = NetworkUtils.getNetworkCode(appContext);
                    // iceConnectCount > 0 limits the change handling to calls that were live at
                    // least once.
                    if (iceConnectCount > 0 && isNetworkChanged(netType, connectNetType, connectSubType)) {
                        if (isCaller) {
                            // The caller only moves to FAILED here; the reconnect itself follows
                            // below on wifi, or after the user's choice on mobile data.
                            if (connectionState == ConnectionState.CONNECTED) {
                                connectionState = ConnectionState.FAILED;
                                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "send mConnectionState to FAILED.");
                            }
                        } else {
                            if (connectionState == ConnectionState.CONNECTED) {
                                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "send net_type_changed.");

                                // Callee teardown follows the same steps as the reconnect handler:
                                // CLOSING, notify the caller, drop the peer connection, restart
                                // signaling and reset the dedup state; m() later rebuilds.
                                connectionState = ConnectionState.CLOSING;
                                notifyNetTypeChanged();
                                if (peerConnectionClient != null) {
                                    peerConnectionClient.c();
                                    peerConnectionClient = null;
                                }

                                if (signalingClient != null) {
                                    signalingClient.c();
                                }
                                sentMessageHashes.clear();
                                remoteSdpHandled = false;
                            }
                        }
                    }
                    // Precedence reads as FAILED || (!isCaller && remoteDescriptionSet): a failed
                    // call of either role, or a callee that had applied the remote description, is
                    // prompted. When canShowPrompt is false, the request is only recorded in
                    // pendingPrompt.
                    if (!networkChoicePending && netType != NetworkUtils.NETWORK_WIFI) {
                        // Off wifi: ask the user before reconnecting.
                        if (connectionState == ConnectionState.FAILED || !isCaller && remoteDescriptionSet) {
                            if (!canShowPrompt) {
                                pendingPrompt = true;
                                return;
                            } else {
                                pendingPrompt = false;
                            }

                            if (eventListener != null) {
                                // onEnded stores false as the persistent mobile-data setting.
                                // onSpeakingChanged stores its speaking argument, marks the choice
                                // made and calls startReconnect, which acts only for the caller.
                                eventListener.onNetworkChoiceRequested(new CallListener() {
                                    @Override
                                    public void onEnded() {
                                        networkChoicePending = false;
                                        NetworkUtils.setUsePermanentMobileData(appContext, networkChoicePending);
                                    }

                                    @Override
                                    public void onSpeakingChanged(boolean speaking) {
                                        networkChoicePending = true;
                                        NetworkUtils.setUsePermanentMobileData(appContext, speaking && networkChoicePending);
                                        startReconnect();
                                    }
                                });
                            }
                        }

                    } else if (connectionState == ConnectionState.FAILED) {
                        if (isCaller) {
                            startReconnect();
                        }
                    }
                }
            }
        };
    }

    /**
     * Caller only; a callee call does nothing. It restarts the handshake: cancel any pending wait,
     * including the 30-second offline one, send reconnect, enter WAIT_ACK_MSG and resend every
     * second through ReconnectTask.
     */
    private void startReconnect() {
        if (isCaller) { //caller side
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "local net recover and send reconnect msg.");
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }

            JSONObject reconnectMsg = new JSONObject();
            try {
                reconnectMsg.put("type", "reconnect");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            connectionState = ConnectionState.WAIT_ACK_MSG;
            sendMessage(peerId, reconnectMsg.toString(), false);

            if (reconnectTimer == null) {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "create mReconnectTimer.");
                reconnectTimer = new Timer();
            }

            if (reconnectTimer != null) {
                reconnectAttempts = 0;
                retryOnNoAnswer = true;

                reconnectTimer.schedule(new ReconnectTask(), 1000, 1000);
            } else {
                Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "mReconnectTimer is " + reconnectTimer);
            }
        }
    }

    /**
     * Callee only. It cancels any reconnect wait and tells the caller its network changed; the
     * caller then tears down in its net_type_changed handler. The message goes on the callback
     * path only, not MQTT.
     */
    private void notifyNetTypeChanged() {
        if (!isCaller) {
            Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "local net type changed and send netchange msg.");

            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }

            JSONObject reconnectMsg = new JSONObject();
            try {
                reconnectMsg.put("type", "net_type_changed");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            sendMessage(peerId, reconnectMsg.toString(), false);
        }

    }

    /**
     * Called once from destroy(). It passes the handshake flags, timings, session id, network info
     * and getErrorCode() to callReporter, and uploads only when RtcConfig enables it.
     * connectedTime stays 0 when ICE never connected.
     */
    private void reportCallEnd() {
        callReporter.reportCall(callRequested, remoteDescriptionSet, peerAnswered,
                callAccepted, peerReady, iceConnected,
                NetworkUtils.getConnectionType(appContext), iceConnectTime, startTime, connectedTime,
                sessionId, NetworkUtils.getNetworkName(appContext), getErrorCode());

        if (RtcConfig.getInstance().isUploadEnabled()) {
            callReporter.flush();
        }
    }

    /**
     * Returns "000" once ICE has ever connected. Otherwise it returns the first missing step: the
     * caller checks local SDP (104), remote SDP (102), local candidates (105), then remote
     * candidates (103); the callee checks remote SDP, local SDP, remote candidates, then local
     * candidates. With every step done, it returns 101 for a fatal error, 106 for a peer error,
     * else 107. For example, a caller whose offer went out but never got an answer gets "102".
     */
    private String getErrorCode() {
        if (iceConnected) {
            return "000";
        }

        if (isCaller) {
            if (!localSdpSent) {
                return "104";
            }

            if (!remoteSdpReceived) {
                return "102";
            }

            if (!localCandidatesReady)  {
                return "105";
            }

            if (!remoteCandidatesReceived) {
                return "103";
            }
        } else {
            if (!remoteSdpReceived) {
                return "102";
            }

            if (!localSdpSent) {
                return "104";
            }

            if (!remoteCandidatesReceived) {
                return "103";
            }

            if (!localCandidatesReady) {
                return "105";
            }
        }

        if (errorNotified) {
            return "101";
        }

        if (peerError) {
            return "106";
        }

        return "107";
    }

    /**
     * The three phone-state callbacks forward the matching TelephonyManager CALL_STATE constant to
     * mediaListener without posting.
     */
    @Override
    public void onTelephoneIdle() {
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onTelephoneCallIdle");
        if (mediaListener != null) {
            mediaListener.onTelephonyStateChanged(TelephonyManager.CALL_STATE_IDLE);
        }
    }

    @Override
    public void onTelephoneRinging() {
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onTelephoneCallRinging");
        if (mediaListener != null) {
            mediaListener.onTelephonyStateChanged(TelephonyManager.CALL_STATE_RINGING);
        }
    }

    @Override
    public void onTelephoneOffHook() {
        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "onTelephoneCallOffHook");
        if (mediaListener != null) {
            mediaListener.onTelephonyStateChanged(TelephonyManager.CALL_STATE_OFFHOOK);
        }
    }

    /**
     * Callbacks to the app. Most are invoked from posted code, but onNetworkChoiceRequested comes
     * from the network change sink, and onError is also raised directly by the signaling error and
     * peer-connection error handlers.
     */
    public interface CallEvents {
        /* called when signaling channel got ack signal */
        void onCallAcked();

        /* called when the outgoing call is answered */
        void onCallAccepted(String description);

        /* called when the outgoing call is denied */
        void onCallDenied(String description);

        /* called when the call fails */
        void onCallFailure(int error);

        /* called when ice is connected */
        void onCallConnected();

        /* called when ice is disconnected */
        void onCallDisconnected();

        /* called when the incoming call is cancelled */
        void onCallCancelled(String description);

        /* called when the network is no longer wifi and the user has to choose */
        void onNetworkChoiceRequested(CallListener lis);

        /* called when user receive chat message from the remote peer */
        void onChatMessage(String message);

        /* called when the peer is busy */
        void onBusy();

        /* called when error occurs */
        void onError(int errorCode);

        /* called when we have some statistical data need emit external */
        void onStats(StatsReport[] reports);

        /**
         * audioOnly is the inverse of the video flag in a constraints message.
         */
        void onVideoModeChanged(boolean audioOnly);

        /**
         * Receives 0 when a streamState message reports the camera on, and 1 otherwise.
         */
        void onCameraStateChanged(int localOrRemote);

        /**
         * Fired only for the first bye_self of the call.
         */
        void onCallFinished();

        /**
         * Fired at most once, and only while a remote handle is still pending.
         */
        void onCallHandledRemotely();
    }

    /**
     * Runs on the Timer's thread but posts its work, so the counters and timer field are handled
     * alongside the other handlers. Each tick either times out after more than 20 attempts,
     * resends reconnect (caller with retryOnNoAnswer), or fails at once (the 30-second waits).
     * Both failure paths cancel the shared timer and report 102.
     */
    private class ReconnectTask extends TimerTask {
        @Override
        public void run() {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    // Attempts count resends, so on the one-second schedule this trips on the 22nd
                    // tick, after 21 resends.
                    if (reconnectAttempts > (20)) { //time out
                        Logger2.error(TAG, "RTCPeerCallGroupSipManager", "mReconnectTimerCount time out,exit.");
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                        reconnectAttempts = 0;

                        callFailed = true;
                        Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Error : " + ErrorMessages.describe(102));

                        if (eventListener != null) {
                            eventListener.onError(102);
                        }

                        return;
                    }

                    if (isCaller && retryOnNoAnswer) {
                        Logger2.debug(TAG, "RTCPeerCallGroupSipManager", "No answer, send reconnect msg again.");
                        JSONObject reconnectMsg = new JSONObject();
                        try {
                            reconnectMsg.put("type", "reconnect");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                        sendMessage(peerId, reconnectMsg.toString(), false);
                        reconnectAttempts++;
                    } else {
                        Logger2.error(TAG, "RTCPeerCallGroupSipManager", "wait reconnect msg timeout.");
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                        reconnectAttempts = 0;

                        callFailed = true;
                        Logger2.error(TAG, "RTCPeerCallGroupSipManager", "Error : " + ErrorMessages.describe(102));

                        if (eventListener != null) {
                            eventListener.onError(102);
                        }
                    }
                }
            });
        }
    }

    /**
     * Media callbacks to the app. onAudioFrame is called on the thread that delivers record data,
     * while onAudioLevelChanged is posted.
     */
    public interface CallMediaListener {
        void onAudioLevelChanged(int audioLevel);

        void onAudioFrame(byte[] audioFrame, int bitsPerSample, int channels, int frames, int sampleRate);

        void onTelephonyStateChanged(int telephoneState);
    }

    @Override
    public void onConnectionChanged(boolean connected) {

    }

    /**
     * Passes the buffer reference and format values straight through on the delivering thread;
     * size arrives at the listener as its frames argument.
     */
    @Override
    public void onWebRtcAudioRecordDataReady(final byte[] audioData, int bitsPerSample,
                                                final int channels, final int size, final int sampleRate) {
        if (mediaListener != null) {
            mediaListener.onAudioFrame(audioData, bitsPerSample, channels, size, sampleRate);
        }
    }
}
