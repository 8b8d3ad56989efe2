/*
 * Runs a one-to-one audio or video call with a single peer over a SIP signalling channel. It turns
 * channel events and JSON messages into callbacks on a host `Listener`, and it drives a WebRTC
 * connection through `SipRTCClient` and `PeerConnectionClient`. `invite()` or `answer()` calls
 * `startCall`, which connects signalling. `onConnectedToRoom` then builds the peer connection, and
 * the initiator creates the offer; until the callee answers, the initiator's outgoing signalling
 * is queued. After a first ICE connection, a lost connection or a network change starts a
 * reconnect exchange, tracked in `mConnectionState` and `mReconnectTimer`, and most callbacks hop
 * to the UI thread before they touch this shared state. With `canTransfer`, both sides also agree
 * on a reserved conference room so the call can become a group call.
 */
package com.iqiyi.hydra.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.intel.webrtc.conference.Room;
import com.iqiyi.hydra.pingback.PeerPingBack;
import com.iqiyi.hydra.qos.AppInfo;
import com.iqiyi.hydra.qos.PeerDataLogger;
import com.iqiyi.hydra.room.Utils;
import com.iqiyi.hydra.utils.NetTypeUtils;
import com.iqiyi.hydra.video.MediaUtils;
import com.iqiyi.multimediacloud.videochatsdk.R;
import com.peldenor.sipjni.SipStatusManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;
import org.bradarex.apprtc.AppRTCAudioManager;
import org.bradarex.apprtc.AppRTCClient;
import org.bradarex.apprtc.PeerConnectionClient;
import org.bradarex.apprtc.PercentFrameLayout;
import org.bradarex.apprtc.SipRTCClient;
import org.bradarex.apprtc.util.LogUtil;
import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * One object receives signalling events, peer-connection events and telephone-call interruptions,
 * so all call state lives in the fields below and is changed mostly from UI-thread runnables.
 */
public class RTCPeerCallManager extends RTCBaseManager
        implements AppRTCClient.SignalingEvents,
        PeerConnectionClient.PeerConnectionEvents, RTCSignalChannel.TelephoneCallListener {
    /**
     * Besides tagging log lines, this tag is the logger name passed to LogUtil.configureLog in
     * initializeLogger.
     */
    private static final String TAG = "VideoConf";

    /**
     * Created in the constructor and set to null in destroy; the UI-thread callbacks check it for
     * null because they can still run after destroy.
     */
    private SipRTCClient appRtcClient;
    /**
     * Set in onConnectedToRoomInternal; onLocalDescription reads its initiator flag to choose
     * between sending an offer and sending an answer.
     */
    private AppRTCClient.SignalingParameters signalingParameters;
    /**
     * Closed and set to null whenever a reconnect tears the call down; onPeerConnectionClosed
     * fetches a new one while the state is CLOSING, so any use must check for null first.
     */
    private PeerConnectionClient peerConnectionClient = null;
    /**
     * Created and initialised in startCall, so the speaker and microphone setters do nothing
     * before a call starts.
     */
    private AppRTCAudioManager audioManager = null;
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    private PercentFrameLayout localRenderLayout;
    private PercentFrameLayout remoteRenderLayout;
    /**
     * Used for the remote view, and for the local view only while it fills the screen with no
     * remote stream.
     */
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private boolean useVideo;
    private boolean shareScreen;
    private boolean canTransfer;
    /**
     * True on the calling side; the caller drives reconnects and queues signalling until the
     * callee answers, while the callee only waits for and acknowledges reconnect messages.
     */
    private boolean initiator;
    private boolean qijuMode;
    private String myId;
    private String peerId;
    private String logRootdir;

    /**
     * Reset by startCall and by onIceDisconnected; the signalling callbacks use it only for the
     * delay values they log.
     */
    private long callStartedTimeMs;
    /**
     * Time the answer was exchanged, set on a remote answer or a local answer; onIceConnected
     * measures the first ICE setup time from it.
     */
    private long callBuildupTimeMs;
    /**
     * Set on the first ICE connection; destroy subtracts it from the current time to get the call
     * duration.
     */
    private long callingStartedTimesMs;
    private boolean iceConnected;
    private boolean hasRemoteStream;

    /**
     * Set by enterForeground and cleared by enterBackground and destroy; it decides whether a
     * mobile-data prompt is shown now or deferred until resume.
     */
    private boolean activityRunning;
    private EglBase rootEglBase;

    /**
     * Holds the initiator's outgoing signalling messages until the remote side answers;
     * addMessageToQueue caps it at 100 entries.
     */
    private LinkedList<String> queuedMessages = null;
    private Listener listener;
    private Timer recallTimer;

    private RTCEmitter.Listener eventListener;
    private RTCEmitter.Listener messageListener;
    private RTCEmitter.Listener networkStatusListener;

    /**
     * Whether mobile data may carry the call. It is re-read from NetTypeUtils, set by the user's
     * answer to a prompt, and set again in onIceConnected from the network used at connect time.
     */
    private boolean mAcceptMobileNet    = false;
    private boolean mConnectFail        = false;
    /**
     * Reconnect state machine. It starts as Java null, not ConnectionState.NULL, until a
     * disconnect, error or connect assigns a value.
     */
    private ConnectionState mConnectionState;

    /**
     * Network type and Wi-Fi name recorded at each ICE connect; NetTypeChanged compares the
     * current network against them.
     */
    private int         mOrgConnectedNetType = NetTypeUtils.NET_SUB_TYPE_NONE;
    private String      mOrgWifiExtraName    = null;
    /**
     * Number of ICE connections so far; zero means the call never connected, which turns off
     * network-change handling and ICE-failure recovery.
     */
    private int         mConnectedTimes      = 0;
    /**
     * Set when a mobile-data prompt was needed while the activity was in the background, so
     * enterForeground can ask instead.
     */
    private boolean     mAskUserAcceptMobileAfterResume = false;

    /**
     * These three flags decide which hang-up message bye() sends and are also reported in the
     * pingback.
     */
    private boolean     hasRemoteAnswer = false;
    private boolean     hasLocalAnswer = false;
    private boolean     hasLocalInvite = false;
    PeerDataLogger      peerDataLogger;

    /**
     * One timer shared by every reconnect wait. A cancelled java.util.Timer cannot accept new
     * tasks, so each cancel sets it to null and the code creates a new Timer before scheduling
     * again.
     */
    private Timer       mReconnectTimer = null;

    /**
     * Counts the reconnect messages resent by ReconnectTimer; mEnableCountTimes chooses between
     * resending on each tick and failing on the first tick.
     */
    private int         mReconnectTimerCount = 0;
    private boolean     mEnableCountTimes = false;

    PeerPingBack peerPingBack;

    /**
     * Reserved room state for moving the call to a group call: the room id, the combined
     * conference id, the two user ids in numeric order, and the session id from
     * RTCConferenceManager.
     */
    private String      mReservedRoomId = null;
    private String      mReservedConferenceId = null;
    private String      mReservedUid1 = null;
    private String      mReservedUid2 = null;
    private String      mReservedSessionId = null;

    /**
     * Returns null until createReservedRoom's request succeeds or a reservedRoom message from the
     * peer has been parsed.
     */
    public String getReservedRoomId(){
        return mReservedRoomId;
    }

    /**
     * Host callbacks. The event and message listeners call them from UI-thread runnables, but
     * onPeerConnectionError calls onError on whatever thread reports the error; the error strings
     * used are NETWORK ERROR, OTHER ERROR, PEER SETUP ERROR and PEER CONNECTION ERROR.
     */
    public static interface Listener {
        public void onError(String exception);

        public void onGotSessionId(String sessionId);

        public void onContraints(boolean enable);

        public void onPeerCallAccepted();

        public void onPeerCallRejected();

        public void onPeerCallCanceled();

        public void onPeerCallConnected();

        public void onPeerCallHungup();

        public void onPeerCallBusy();

        public void onPeerCallDestroy();

        public void onPeerCallToGroupCall(String msg, String remoteId, String callId);

        public void onConnectionStatus(StatsReport[] reports);

        public void onPeerCallDisonnectAndRecover();

        /**
         * The host must call onAccept or onDeny on the given callback. onAccept carries on with
         * the step that was waiting (invite, answer or reconnect), and both methods store the
         * choice through NetTypeUtils.
         */
        public void onPeerCallUsingMobileData(UserCallback callback);

        public void onRemoteStreamAdd();

        public void onRemoteStreamRemoved();

        public void onRemoteHandle();
    }

    /**
     * Runs every reconnect timeout on the UI thread. When the initiator is counting, each tick
     * resends reconnect: scheduled at a 1 s delay and 1 s period, ticks 1 to 21 send (count 0 to
     * 20), and tick 22 finds 21 > 20 and fails after about 22 s. In one-shot mode the first run
     * fails at once.
     */
    private class ReconnectTimer extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The count check runs first, so the last resend and the failure fall on
                    // separate ticks.
                    if (mReconnectTimerCount > 20) {
                        LogUtil.LogE("VideoConf", "mReconnectTimerCount time out,exit.");
                        mReconnectTimer.cancel();
                        mReconnectTimer = null;
                        mReconnectTimerCount = 0;
                        mConnectFail = true;
                        LogUtil.LogE("VideoConf", "Error : Reconnect fail!");
                        if (listener != null) {
                            listener.onError("PEER CONNECTION ERROR");
                        }
                    } else {
                        // Counting is only on after the initiator has sent a reconnect; the
                        // callee's 30 s wait and the initiator's no-network wait both use the
                        // one-shot branch.
                        if (initiator && mEnableCountTimes) {
                            LogUtil.LogD("VideoConf", "No answer, send reconnect msg again.");

                            JSONObject reconnectMsg = new JSONObject();
                            try {
                                reconnectMsg.put("type", "reconnect");
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            channel.sendMessage(peerId, reconnectMsg.toString());

                            ++mReconnectTimerCount;
                        } else {
                            // One-shot timeout: no reconnect message or network recovery came in
                            // time, so the call is reported as failed.
                            LogUtil.LogE("VideoConf", "wait reconnect msg timeout.");
                            mReconnectTimer.cancel();
                            mReconnectTimer = null;
                            mReconnectTimerCount = 0;
                            mConnectFail = true;
                            LogUtil.LogE("VideoConf", "Error : Reconnect fail!");
                            if (listener != null) {
                                listener.onError("PEER CONNECTION ERROR");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The network listener receives args[0] as a connected flag and does nothing when the network
     * drops. When it comes back, it checks whether the network changed since the last connect and
     * whether mobile data is allowed, then either asks the user or starts a reconnect.
     */
    @Override
    protected RTCEmitter.Listener getNetworkStatusListener() {
        return new RTCEmitter.Listener() {
            @Override
            public void call(Object... args) {
                boolean blocalNetConnected = (boolean) args[0];
                // Re-read on every network event, so a stored permanent acceptance counts even if
                // it was given earlier in this call.
                mAcceptMobileNet = NetTypeUtils.getMobileDataAccessible(context);
                int activedNetType = NetTypeUtils.NET_SUB_TYPE_NONE;

                if (blocalNetConnected) {
                    activedNetType = NetTypeUtils.getNetDetailType(context);
                    // need reconnect because of net type changed?
                    if (mConnectedTimes > 0) {
                        if (NetTypeChanged(activedNetType, mOrgConnectedNetType, mOrgWifiExtraName)) {
                            // The initiator only marks itself FAILED so the block below sends the
                            // reconnect. The callee tells the peer about the change, closes its
                            // side and enters CLOSING so that onPeerConnectionClosed reconnects
                            // it.
                            if (initiator) {
                                mConnectionState = ConnectionState.FAILED;
                            } else {
                                sendNetChangeMsg();

                                if (peerConnectionClient != null) {
                                    peerConnectionClient.close();
                                    peerConnectionClient = null;
                                }

                                mConnectionState = ConnectionState.CLOSING;
                                appRtcClient.resetSdp();
                            }
                        }
                    }

                    // network state has become better, reconnect or ask user whether to use mobile net
                    if (!mAcceptMobileNet && activedNetType != NetTypeUtils.NET_SUB_TYPE_WIFI) {
                        if (mConnectionState == ConnectionState.FAILED || !initiator) {
                            // Prompt now in the foreground; otherwise enterForeground prompts on
                            // resume.
                            if (activityRunning) {
                                mAskUserAcceptMobileAfterResume = false;

                                if (listener != null) {
                                    listener.onPeerCallUsingMobileData(new UserCallback() {
                                        @Override
                                        public void onAccept(boolean permanentAccept) {
                                            mAcceptMobileNet = true;
                                            NetTypeUtils.savePermanentMobileDataInfo(context, permanentAccept && mAcceptMobileNet);
                                            // sendReconnectRequest does nothing on the callee
                                            // side, so a callee's acceptance only records the
                                            // choice.
                                            sendReconnectRequest();
                                        }

                                        @Override
                                        public void onDeny() {
                                            mAcceptMobileNet = false;
                                            NetTypeUtils.savePermanentMobileDataInfo(context, mAcceptMobileNet);
                                        }
                                    });
                                }
                            } else {
                                mAskUserAcceptMobileAfterResume = true;
                            }
                        }
                    } else {
                        // On Wi-Fi, or with mobile data allowed, a failed initiator reconnects at
                        // once without asking.
                        if (mConnectionState == ConnectionState.FAILED) {
                            if (initiator) {
                                sendReconnectRequest();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Restarts video capture for video calls and shows any mobile-data prompt that was deferred
     * while in the background.
     */
    @Override
    public void enterForeground() {
        activityRunning = true;
        if (peerConnectionClient != null && useVideo) {
            peerConnectionClient.startVideoSource();
        }

        // The preference is read again first, so a permanent acceptance stored meanwhile skips the
        // prompt and reconnects straight away.
        if (mAskUserAcceptMobileAfterResume) {
            mAcceptMobileNet = NetTypeUtils.getMobileDataAccessible(context);
            if (mAcceptMobileNet) {
                sendReconnectRequest();
            } else {
                if (listener != null) {
                    listener.onPeerCallUsingMobileData(new UserCallback() {
                        @Override
                        public void onAccept(boolean permanentAccept) {
                            mAcceptMobileNet = true;
                            NetTypeUtils.savePermanentMobileDataInfo(context, permanentAccept && mAcceptMobileNet);
                            sendReconnectRequest();
                        }

                        @Override
                        public void onDeny() {
                            mAcceptMobileNet = false;
                            NetTypeUtils.savePermanentMobileDataInfo(context, mAcceptMobileNet);
                        }
                    });
                }
            }
            mAskUserAcceptMobileAfterResume = false;
        }
    }

    /**
     * Stops camera capture while hidden; enterForeground restarts it.
     */
    @Override
    public void enterBackground() {
        activityRunning = false;
        if (peerConnectionClient != null && useVideo) {
            peerConnectionClient.stopVideoSource();
        }
    }

    /**
     * Builds {"type":"constraints","myuid":…,"constraints":{"audio":true,"video":false}}; the
     * receiving message listener acts only on the type and calls onContraints(true).
     */
    private String getAudioOnlyMessage() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", "constraints");
            jObj.put("myuid", userId);
            JSONObject jConsObj = new JSONObject();
            jConsObj.put("audio", true);
            jConsObj.put("video", false);
            jObj.put("constraints", jConsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }

    /**
     * Stops local capture and hides the preview. It does not change useVideo, so enterForeground
     * will restart capture for a video call.
     */
    public void disableVideo() {
        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
        }

        if (localRender != null) {
            localRender.setVisibility(View.GONE);
            localRenderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the peer this side is audio only; the message goes out only when a channel exists.
     */
    public void sendAudioContraints() {
        if (channel != null)
            channel.sendMessage(peerId, getAudioOnlyMessage());
    }

    public void switchCamera() {
        if (peerConnectionClient != null)
            peerConnectionClient.switchCamera();
    }

    public void startVideo() {
        if (peerConnectionClient != null)
            peerConnectionClient.startVideoSource();
    }

    public void setMicrophoneMute(boolean on) {
        if (audioManager != null)
            audioManager.setMicrophoneMute(on);
    }

    /**
     * Chooses between the speaker and the earpiece, and passes autoSwitch through in both cases;
     * startCall uses (true, false).
     */
    public void setSpeakerphoneOn(boolean on, boolean autoSwitch) {
        if (audioManager != null) {
            if (on) {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                audioManager.setAutoSwitch(autoSwitch);
            } else {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                audioManager.setAutoSwitch(autoSwitch);
            }
        }
    }

    /**
     * The event listener receives args[0] as the event name and args[1] as the sender. Events from
     * any user other than peerId are dropped. The name is first mapped to an index and then the
     * index to an action; "ringing" maps to 8 but has no action, and unknown names map to -1 and
     * are ignored.
     */
    @Override
    protected RTCEmitter.Listener getEventListener() {
        return new RTCEmitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Events that arrive with no registered listener are dropped entirely,
                        // including answer handling and the flags it sets.
                        if (listener != null) {
                            String event = (String) args[0];
                            String eventPeer = (String) args[1];

                            if (!eventPeer.equals(peerId)) {
                                LogUtil.LogE(TAG, "Filter this sip event : " + event + ", wrong peer id : " + eventPeer);
                                return;
                            }

                            LogUtil.LogD(TAG, "Got a sip event : " + event + ", from : " + eventPeer);
                            int selectV = -1;
                            switch (event) {
                                case "audio-answer":
                                    selectV = 0;/*WithAudioCallAnswered*/
                                    break;
                                case "video-answer":
                                    selectV = 1;/*CallAnswered*/
                                    break;
                                case "reject":
                                    selectV = 2;
                                    break;
                                case "cancel":
                                    selectV = 3;
                                    break;
                                case "hungup":
                                    selectV = 4;
                                    break;
                                case "busy":
                                    selectV = 5;
                                    break;
                                case "remotehandle":
                                    selectV = 6;
                                    break;
                                case "proceeding":
                                    selectV = 7;
                                    break;
                                case "ringing":
                                    selectV = 8;
                                    break;
                                case "answerack":
                                    selectV = 9;
                                    break;
                                case "requestlandscape":
                                    selectV = 10;
                                    break;
                                default:
                                    break;
                            }

                            switch (selectV) {
                                case 0:/*WithAudioCallAnswered*/
                                case 1:/*CallAnswered*/
                                    // Both answer kinds record the remote answer first, so later
                                    // local signalling is sent directly, and then flush what was
                                    // queued before the accept is reported.
                                    hasRemoteAnswer = true;
                                    callBuildupTimeMs = System.currentTimeMillis();

                                    sendQueuedLocalMessages();
                                    // Only a side with a remote answer, which is the initiator,
                                    // creates the reserved room; the peer learns of it through a
                                    // reservedRoom message.
                                    if (canTransfer) {
                                        createReservedRoom();
                                    }
                                    listener.onPeerCallAccepted();
                                    break;
                                case 2:/*CallRejected*/
                                    listener.onPeerCallRejected();
                                    break;

                                case 3:/*CallCanceled*/
                                    listener.onPeerCallCanceled();
                                    break;

                                case 4:/*CallHungup*/
                                    listener.onPeerCallHungup();
                                    break;
                                case 5:/*CallBusy*/
                                    listener.onPeerCallBusy();
                                    break;
                                case 6:/*RemoteHandle*/
                                    listener.onRemoteHandle();
                                    break;
                                case 7:/*CallProceeding*/
                                    // Proceeding and answer-ack are only recorded for the
                                    // pingback.
                                    hasProceeding = true;
                                    break;
                                case 9:/*CallAnswerAck*/
                                    hasAnswerAck = true;
                                    break;
                                case 10:/*RequestLandscape*/
                                    // Switches to landscape full screen, and
                                    // setActivityOrientation redraws the views.
                                    setActivityOrientation(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * The message listener receives args[0] as the sender, args[1] as a JSON string and, for
     * groupChat only, args[2] as a call id. A groupChat message is accepted from any sender; every
     * other type must come from peerId. Malformed JSON or a missing "type" is reported as OTHER
     * ERROR.
     */
    @Override
    protected RTCEmitter.Listener getMessageListener() {
        return new RTCEmitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String remoteID = (String) args[0];
                        String msg = (String) args[1];

                        try {
                            JSONObject revJson = new JSONObject(msg);
                            String type = revJson.getString("type");
                            if (type.equals("groupChat")) {
                                if (canTransfer && args.length > 2)
                                    if (listener != null) {
                                        String roomID = revJson.optString("roomId");
                                        String callID = (String) args[2];
                                        // A group invite is passed on only for the room this side
                                        // reserved; invites for other rooms are dropped without
                                        // notice.
                                        if (roomID.equals(mReservedRoomId)) {
                                            listener.onPeerCallToGroupCall(msg, remoteID, callID);
                                        }
                                    }
                            } else if (peerId.equals(remoteID)) {
                                // SDP and ICE messages are passed raw to appRtcClient for parsing.
                                if (type.equals("offer")) {
                                    appRtcClient.handleOfferMsg(msg);
                                } else if (type.equals("answer")) {
                                    appRtcClient.handleAnswerMsg(msg);
                                } else if (type.equals("candidate")) {
                                    appRtcClient.handleIceCandidateMsg(msg);
                                } else if (type.equals("reconnect")) {
                                    LogUtil.LogD("VideoConf", "receive reconnect msg");
                                    // Callee side of the reconnect exchange. It stops its wait
                                    // timer and always acknowledges, but tears down only if it is
                                    // not already CLOSING or CONNECTING, because the initiator
                                    // resends reconnect every second.
                                    if (!initiator) {
                                        if (mReconnectTimer != null) {
                                            mReconnectTimer.cancel();
                                            mReconnectTimer = null;
                                        }

                                        LogUtil.LogD("VideoConf", "receive reconnect msg, send ack.");
                                        JSONObject reconnectAckMsg = new JSONObject();
                                        try {
                                            reconnectAckMsg.put("type", "reconnect_ack");
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }
                                        channel.sendMessage(peerId, reconnectAckMsg.toString());

                                        // established first
                                        if (mConnectionState != ConnectionState.CLOSING && mConnectionState != ConnectionState.CONNECTING) {
                                            mConnectionState = ConnectionState.CLOSING;

                                            // first close
                                            if (peerConnectionClient != null) {
                                                peerConnectionClient.close();
                                                peerConnectionClient = null;
                                            }
                                            // Clears the stored SDP before the rebuild, after the
                                            // connection is closed and the state is CLOSING.
                                            appRtcClient.resetSdp();
                                        }
                                    }
                                } else if (type.equals("reconnect_ack")) {
                                    LogUtil.LogD("VideoConf", "receive reconnect_ack.");
                                    // An ack counts only while the initiator is in WAIT_ACK_MSG,
                                    // so repeated acks after the state moves on do nothing.
                                    // Closing here with CLOSING set lets onPeerConnectionClosed
                                    // reconnect.
                                    if (initiator && mConnectionState == ConnectionState.WAIT_ACK_MSG) {
                                        if (mReconnectTimer != null) {
                                            mReconnectTimer.cancel();
                                            mReconnectTimer = null;
                                        }

                                        if (peerConnectionClient != null) {
                                            peerConnectionClient.close();
                                            peerConnectionClient = null;
                                        }
                                        mConnectionState = ConnectionState.CLOSING;
                                    }
                                } else if (type.equals("net_type_changed")) {
                                    LogUtil.LogD("VideoConf", "receive net_type_changed.");
                                    // A network-change notice from the callee makes the initiator
                                    // tear down for a rebuild, unless a rebuild is already under
                                    // way.
                                    if (initiator) {
                                        if (!(mConnectionState == ConnectionState.CLOSING ||
                                                mConnectionState == ConnectionState.CONNECTING)) {
                                            if (mReconnectTimer != null) {
                                                mReconnectTimer.cancel();
                                                mReconnectTimer = null;
                                            }

                                            if (peerConnectionClient != null) {
                                                peerConnectionClient.close();
                                                peerConnectionClient = null;
                                            }
                                            mConnectionState = ConnectionState.CLOSING;
                                        }
                                    }
                                } else if (type.equals("reservedRoom")) {
                                    // The value is the "roomId:uid1#uid2" string made by
                                    // createAndSendConferenceID; getString throws if it is
                                    // missing, which ends in the OTHER ERROR path below.
                                    if (canTransfer) {
                                        mReservedConferenceId = revJson.getString("roomId");
                                        LogUtil.LogD(TAG, "Receive reserved conferenceID = " + mReservedConferenceId);
                                        receiveReservedRoom(mReservedConferenceId);
                                    }
                                } else if (type.equals("constraints")) {
                                    LogUtil.LogD("VideoConf", "receive constraints");
                                    if (listener != null) {
                                        // Any constraints message is treated as audio-only,
                                        // without reading its contents.
                                        listener.onContraints(true);
                                    }
                                } else {
                                    LogUtil.LogW("VideoConf", "Unsupport message type! ignore it!");
                                }
                            } else {
                                LogUtil.LogW("VideoConf", "It's not the calling peer's message! ignore it!");
                            }
                        } catch (final JSONException e) {
                            LogUtil.LogE("VideoConf", "Error : " + e.getMessage());
                            if (listener != null) {
                                listener.onError("OTHER ERROR");
                            }
                        }
                    }
                });
            }
        };
    }

    public void setAcceptMobileNet(boolean accept) {
        this.mAcceptMobileNet = accept;
    }

    /**
     * Returns false at once when peerId is empty. netType 1 starts at once, 2 checks mobile-data
     * acceptance, and any other value reports NETWORK ERROR. When a prompt is needed, the return
     * value is only channel.hasRegister(), and the result of the invite made later in onAccept is
     * not reported.
     */
    public boolean invite() {
        boolean startSuccess = false;
        if (!TextUtils.isEmpty(peerId)) {
            netType = NetTypeUtils.GetNetType(context);
            if (netType == 1) {
                startCall();
                startSuccess = channel.invite(peerId, useVideo);
            } else if (netType == 2) {
                mAcceptMobileNet = NetTypeUtils.getMobileDataAccessible(context);
                if (mAcceptMobileNet) {
                    startCall();
                    startSuccess = channel.invite(peerId, useVideo);
                } else {
                    if (listener != null) {
                        listener.onPeerCallUsingMobileData(new UserCallback() {
                            @Override
                            public void onAccept(boolean permanentAccept) {
                                mAcceptMobileNet = true;
                                NetTypeUtils.savePermanentMobileDataInfo(context, permanentAccept && mAcceptMobileNet);
                                startCall();
                                channel.invite(peerId, useVideo);
                            }

                            @Override
                            public void onDeny() {
                                mAcceptMobileNet = false;
                                NetTypeUtils.savePermanentMobileDataInfo(context, mAcceptMobileNet);
                            }
                        });
                    }
                    startSuccess = channel.hasRegister();
                }
            } else {
                LogUtil.LogE("VideoConf", "Error : " + context.getString(R.string.videotime_network_error));
                if (listener != null) {
                    listener.onError("NETWORK ERROR");
                }
            }
        }
        return startSuccess;
    }

    /**
     * Same netType branches as invite(). When a prompt is needed, the return value is only
     * channel.hasRegister(), and the answer sent later from onAccept has no reported result.
     */
    public boolean answer() {
        boolean answSuccess = false;
        netType = NetTypeUtils.GetNetType(context);
        if (netType == 1) {
            startCall();
            answSuccess = channel.answer(useVideo);
        } else if (netType == 2) {
            mAcceptMobileNet = NetTypeUtils.getMobileDataAccessible(context);
            if (mAcceptMobileNet) {
                startCall();
                answSuccess = channel.answer(useVideo);
            } else {
                if (listener != null) {
                    listener.onPeerCallUsingMobileData(new UserCallback() {
                        @Override
                        public void onAccept(boolean permanentAccept) {
                            mAcceptMobileNet = true;
                            NetTypeUtils.savePermanentMobileDataInfo(context, permanentAccept && mAcceptMobileNet);
                            startCall();
                            channel.answer(useVideo);
                        }

                        @Override
                        public void onDeny() {
                            mAcceptMobileNet = false;
                            NetTypeUtils.savePermanentMobileDataInfo(context, mAcceptMobileNet);
                        }
                    });
                }
                answSuccess = channel.hasRegister();
            }
        } else {
            LogUtil.LogE("VideoConf", "Error : " + context.getString(R.string.videotime_network_error));
            if (listener != null) {
                listener.onError("NETWORK ERROR");
            }
        }
        return answSuccess;
    }

    /**
     * Returns false for a null or empty list or a JSON error. It builds one groupChat invite
     * naming the reserved room and sends it to the current peer with the pass-through flag true,
     * then to each listed member with false.
     */
    public boolean inviteMore(List<String> PeerUidList, String groupId, String callID) {
        if (PeerUidList == null || PeerUidList.size() == 0) {
            return false;
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", "groupChat");
            jobj.put("roomId", mReservedRoomId);
            jobj.put("callId", callID);
            jobj.put("groupId", groupId);
            jobj.put("creator", userId);
            jobj.put("status", "inviteMessage");
            JSONArray memberArray = new JSONArray(PeerUidList);
            jobj.put("members", memberArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        String message = jobj.toString();
        channel.sendMessageWithPassThrough(peerId, message, true);

        // The local user is skipped, but a member listed twice gets the message twice.
        for (int i = 0; i < PeerUidList.size(); i++) {
            LogUtil.LogD("VideoConf", "user = " + PeerUidList.get(i));
            if (!userId.equals(PeerUidList.get(i))) {
                channel.sendMessageWithPassThrough(PeerUidList.get(i), message, false);
            }
        }

        return true;
    }

    /**
     * Picks the message for the call stage: the caller hangs up once answered and cancels before;
     * the callee hangs up once it has answered and rejects before.
     */
    public boolean bye() {
        boolean success;
        if (initiator) {
            if (hasRemoteAnswer)
                success = hungup();
            else
                success = cancel();
        } else {
            if (hasLocalAnswer)
                success = hungup();
            else
                success = reject();
        }
        return success;
    }

    private boolean reject() {
        return channel.reject();
    }

    private boolean cancel() {
        return channel.cancel();
    }

    private boolean hungup() {
        return channel.hungup(initiator);
    }

    /**
     * Records the role flag and start time before connecting signalling, so the delay logs in the
     * signalling callbacks are measured from here. It then creates the audio manager and routes
     * sound to the speaker with auto-switch off.
     */
    private void startCall() {
        if (initiator) {
            hasLocalInvite = true;
        } else {
            hasLocalAnswer = true;
            callBuildupTimeMs = System.currentTimeMillis();
        }

        callStartedTimeMs = System.currentTimeMillis();
        appRtcClient.connectToParterner(parternerConnectionParameters, initiator);

        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(context, true, new Runnable() {
            // This method will be called each time the audio state (number and
            // type of devices) has been changed.
            @Override
            public void run() {
            }
        });

        // Store existing audio settings and change audio mode to
        // MODE_IN_COMMUNICATION for best possible VoIP performance.
        LogUtil.LogD("VideoConf", "Initializing the audio manager...");
        audioManager.init();
        // The route is set after init, on a manager that already exists, so the speaker call is
        // not skipped by setSpeakerphoneOn's null check.
        setSpeakerphoneOn(true, false);
    }

    /**
     * Makes destroy run once, since both the host and onChannelClose can call it.
     */
    private boolean hasDestroyResource = false;

    /**
     * Stops timers, then the signalling, the peer connection, both renderers and audio, then the
     * logger and the EGL context, sends the pingback, and finally unregisters from the channel.
     */
    @Override
    public void destroy() {
        if (hasDestroyResource) {
            LogUtil.LogD(TAG, "Has already destroy the resources");
            return;
        } else {
            hasDestroyResource = true;
        }

        // Example: a first ICE connect at 1,000 ms and destroy at 61,000 ms give 60,000 ms. If the
        // call never connected, callingStartedTimesMs is still 0 and the result is the current
        // clock time.
        callDurationTimesMs = System.currentTimeMillis() - callingStartedTimesMs;
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer = null;
        }
        activityRunning = false;

        if (appRtcClient != null) {
            appRtcClient.disconnectFromParterner();
            appRtcClient = null;
        }

        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }

        if (localRender != null) {
            localRender.release();
            localRender = null;
        }

        if (remoteRender != null) {
            remoteRender.release();
            remoteRender = null;
        }

        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        closeDataLogger();
        // Released after both renderers, which were initialised with this EGL context.
        rootEglBase.release();
        doPeerPingBack();

        channel.unregisterTelephoneCallListener();
        super.destroy();
    }

    /**
     * Pingback inputs; -1 means not measured yet, and iceConnectedDurationTimesMs is set only on
     * the first ICE connection.
     */
    private boolean hasProceeding = false;
    private boolean hasAnswerAck = false;
    private boolean hasCallConnected = false;
    private int netType = -1;
    private long iceConnectedDurationTimesMs = -1;
    private long callDurationTimesMs = -1;

    private void doPeerPingBack() {
        peerPingBack.setExtraOptions(hasLocalInvite, hasLocalAnswer, hasRemoteAnswer, hasProceeding, hasAnswerAck, hasCallConnected,
                netType, iceConnectedDurationTimesMs, callingStartedTimesMs);
        peerPingBack.doPeerPingBack();
    }

    /**
     * Initiator only. It cancels any earlier wait, enters WAIT_ACK_MSG before sending so an early
     * ack is accepted, then starts a new counting ReconnectTimer that resends every second until
     * an ack or the limit.
     */
    private void sendReconnectRequest() {
        if (initiator) {
            LogUtil.LogD("VideoConf", "local net recover and send reconnect msg.");
            if (mReconnectTimer != null) {
                mReconnectTimer.cancel();
                mReconnectTimer = null;
            }

            JSONObject reconnectMsg = new JSONObject();
            try {
                reconnectMsg.put("type", "reconnect");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            mConnectionState = ConnectionState.WAIT_ACK_MSG;
            channel.sendMessage(peerId, reconnectMsg.toString());

            if (mReconnectTimer == null) {
                LogUtil.LogD("VideoConf", "create mReconnectTimer.");
                mReconnectTimer = new Timer();
            }
            // The timer was just created above, so this check always passes.
            if (mReconnectTimer != null) {
                mReconnectTimerCount = 0;
                mEnableCountTimes = true;
                mReconnectTimer.schedule(new ReconnectTimer(), 1000, 1 * 1000);
            } else {
                LogUtil.LogD("VideoConf", "mReconnectTimer is " + mReconnectTimer);
            }
        }
    }

    /**
     * Callee only: cancels any reconnect wait and tells the initiator the network changed; the
     * initiator tears down when it receives this.
     */
    private void sendNetChangeMsg() {
        if (!initiator) {
            LogUtil.LogD("VideoConf", "local net type changed and send netchange msg.");
            if (mReconnectTimer != null) {
                mReconnectTimer.cancel();
                mReconnectTimer = null;
            }

            JSONObject netTypeChangedMsg = new JSONObject();
            try {
                netTypeChangedMsg.put("type", "net_type_changed");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            channel.sendMessage(peerId, netTypeChangedMsg.toString());
        }
    }


    /**
     * Sizes views in percent of the layout. Remote always fills 0,0,100,100 unmirrored. The
     * mirrored local preview fills the screen with no remote stream; with one it shrinks to
     * 72,0,25×25 in portrait or 75,5,22×28 in landscape. Share-screen calls hide the preview, and
     * audio calls make it invisible.
     */
    private void updateVideoView() {
        remoteRenderLayout.setPosition(0, 0, 100, 100);
        remoteRender.setScalingType(scalingType);
        remoteRender.setMirror(false);

        localRender.setMirror(true);

        if (!useVideo) {
            localRenderLayout.setVisibility(View.INVISIBLE);
            localRender.setVisibility(View.INVISIBLE);
        }

        if (shareScreen) {
            LogUtil.LogD(TAG, "receive a share screen call, disable preview");
            localRenderLayout.setVisibility(View.INVISIBLE);
            localRender.setVisibility(View.INVISIBLE);
        } else {
            if (hasRemoteStream) {
                // context must be an Activity here; the same cast appears in
                // setActivityOrientation.
                if (((Activity)context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    localRenderLayout.setPosition(75, 5, 22, 28);
                } else {
                    localRenderLayout.setPosition(72, 0, 25, 25);
                }

                localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            } else {
                localRenderLayout.setPosition(0, 0, 100, 100);
                localRender.setScalingType(scalingType);
            }
        }

        localRender.requestLayout();
        remoteRender.requestLayout();
    }

    /**
     * Requests landscape with full-screen flags, or portrait, then repositions the views for the
     * new orientation.
     */
    private void setActivityOrientation(boolean fullscreen) {
        if (fullscreen) {
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        updateVideoView();
    }

    private void initializeLogger() {
        SimpleDateFormat sdfName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
        String timestamp = sdfName.format(new Date());
        String rootDir = Environment.getExternalStorageDirectory().toString() +
                File.separator + logRootdir + File.separator + "hydra_log";

        String header = "SV_";
        if (initiator) {
            header += "I_";
        } else {
            header += "A_";
        }
        String fileName = rootDir + File.separator + header + myId + "_" + peerId + "_" + timestamp + ".txt";
        // The directory is created before configureLog so the log file can be opened in it.
        if (!new File(rootDir).exists()) {
            new File(rootDir).mkdirs();
        }

        LogUtil.configureLog(fileName, TAG, Level.DEBUG);
        Logging.nativeLogRegister();
        LogUtil.LogD(TAG, "Start single video call log : <" + myId + "> and <" + peerId + ">.");
        LogUtil.LogD(TAG, "Sip Stack Info : " + channel.sipStackInfo());
    }

    /**
     * Both renderers share one EGL context, which onConnectedToRoomInternal also passes to the
     * peer connection; the local view draws above the remote surface so the small preview stays
     * visible.
     */
    private void initializeRenders() {
        rootEglBase = new EglBase();
        localRender.init(rootEglBase.getContext(), null);
        remoteRender.init(rootEglBase.getContext(), null);
        localRender.setZOrderMediaOverlay(true);

        updateVideoView();
    }

    /**
     * Fields are copied from options first because the three initialisers read myId, peerId, the
     * views and qijuMode. It also marks the SIP status BUSY and registers for telephone
     * interruptions. No listener exists yet, so callbacks before registerListener are dropped.
     */
    public RTCPeerCallManager(Context context, RTCSignalChannel channel, final RTCExtraOptions options) {
        super(context, channel);

        initiator = options.initiator;
        qijuMode = options.qijuMode;
        useVideo = options.useVideo;
        shareScreen = options.shareScreen;
        canTransfer = options.canTransfer;
        myId = options.myId;
        peerId = options.peerId;
        logRootdir = options.logRootdir;

        localRender = options.localRender;
        remoteRender = options.remoteRender;
        localRenderLayout = options.localRenderLayout;
        remoteRenderLayout = options.remoteRenderLayout;

        appRtcClient = new SipRTCClient(context, this, new LooperExecutor(), options.needSplitSdp);
        queuedMessages = new LinkedList<String>();

        peerPingBack = new PeerPingBack(context, initiator, useVideo);

        SipStatusManager.getInstance().setCurrentSipStatus(SipStatusManager.SipStatus.BUSY);
        channel.registerTelephoneCallListener(this);

        initializeLogger();
        initializeRenders();
        initializePeerConnectionSetting();
    }

    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private AppRTCClient.ParternerConnectionParameters parternerConnectionParameters;

    /**
     * Holds one listener; a second registration replaces the first.
     */
    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    public void unregisterListener() {
        this.listener = null;
    }

    /**
     * Fixed media settings: H264 and OPUS, 640×480 at 15 fps, and a bitrate range of 30 to 500
     * with a 500 start. The clamp keeps the maximum within 30 to 10000, so 500 passes unchanged. A
     * hardware encoder or decoder flag becomes H264 when the reported codec name is "H264" and VP8
     * otherwise, and qijuMode raises the call to 1280×720 with a maximum of 1000.
     */
    private void initializePeerConnectionSetting() {
        boolean videoCallEnabled = true;
        String videoCodec = "H264";
        String audioCodec = "OPUS";
        boolean hwCodec = true;
        boolean noAudioProcessing = false;
        int videoWidth = 640;
        int videoHeight = 480;
        int cameraFps = 15;
        int videoMinBitrate = 30;
        int videoMaxBitrate = 500;
        if (videoMaxBitrate < 30) {
            videoMaxBitrate = 30;
            LogUtil.LogW(TAG, "Maximum video bitrate cannot smaller than 30k.");
        } else if (videoMaxBitrate > 10000) {
            videoMaxBitrate = 10000;
            LogUtil.LogW(TAG, "Maximum video bitrate cannot bigger than 10M.");
        }
        int videoStartBitrate = 500;
        int audioStartBitrate = 32;
        boolean h264HWEncoder = false;
        boolean vp8HWEncoder = false;
        boolean h264HWDecoder = false;
        boolean vp8HWDecoder = false;

        int hwEncoder = MediaUtils.getEncoderHWEnable(context);
        if (hwEncoder == 1) {
            String encoderCodec = MediaUtils.getEncoderCodecName(context);
            if (encoderCodec.equals("H264")) {
                h264HWEncoder = true;
            } else {
                vp8HWEncoder = true;
            }
        }

        int hwDecoder = MediaUtils.getDecoderHWEnable(context);
        if (hwDecoder == 1) {
            String decoderCodec = MediaUtils.getDecoderCodecName(context);
            if (decoderCodec.equals("H264")) {
                h264HWDecoder = true;
            } else {
                vp8HWDecoder = true;
            }
        }

        if (qijuMode) {
            videoWidth = 1280;
            videoHeight = 720;
            videoMaxBitrate = 1000;
        }
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(videoCallEnabled, false,
                        videoWidth, videoHeight, cameraFps, videoMinBitrate, videoMaxBitrate, videoStartBitrate, videoCodec,
                        hwCodec, h264HWEncoder, vp8HWEncoder, h264HWDecoder, vp8HWDecoder, audioStartBitrate, audioCodec,
                        noAudioProcessing, qijuMode);

        parternerConnectionParameters = new AppRTCClient.ParternerConnectionParameters(peerId,
                channel.getUsername());
        // The factory is built here, before any call starts; onPeerConnectionClosed repeats these
        // two steps when it rebuilds.
        peerConnectionClient = PeerConnectionClient.getInstance();
        peerConnectionClient.createPeerConnectionFactory(context, peerConnectionParameters, this);

        // Audio calls stop the video source right after the factory exists.
        if (!useVideo) {
            peerConnectionClient.stopVideoSource();
        }
    }

    /**
     * Initiator only: sends the queued messages in the order they were queued, then empties the
     * queue.
     */
    private void sendQueuedLocalMessages() {
        if (initiator) {
            if (queuedMessages.size() > 0) {
                LogUtil.LogD(TAG, "Still have " + queuedMessages.size() + "messages at queue messages buffer, check it.");

                for (String msg : queuedMessages) {
                    channel.sendMessage(peerId, msg);
                }

                LogUtil.LogD(TAG, "Clear queue messages buffer.");
                clearQueuedMessages();
            } else {
                LogUtil.LogD(TAG, "No message at queue messages buffer.");
            }
        }
    }

    /**
     * Drops the oldest message when full. Example: with 100 queued, the 101st removes the first
     * and the size stays 100.
     */
    private void addMessageToQueue(String msg) {
        if (queuedMessages == null) {
            queuedMessages = new LinkedList<String>();
        }
        if (queuedMessages.size() >= 100) {
            queuedMessages.removeFirst();
        }

        queuedMessages.add(msg);

        LogUtil.LogD(TAG, "Add a message in queue message buffer first.");
    }

    private void clearQueuedMessages() {
        if (queuedMessages != null) {
            queuedMessages.clear();
        }
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // The delay is taken on the calling thread before the hop to the UI thread, so the logged
        // value reflects when the event fired.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "onLocalDescription");

                if (appRtcClient != null) {
                    LogUtil.LogD(TAG, "Sending " + sdp.type + ", delay=" + delta + "ms");

                    if (signalingParameters.initiator) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "onIceCandidate");

                if (appRtcClient != null) {
                    LogUtil.LogD(TAG, "Sending Ice Candidate, delay=" + delta + "ms");
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    /**
     * Only logs; the candidates themselves were already sent one by one by onIceCandidate.
     */
    @Override
    public void onIceGatheringComplete() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "onIceGatheringComplete");

                if (appRtcClient != null) {
                    LogUtil.LogD(TAG, "ICE gathering completed, delay=" + delta + "ms");
                }
            }
        });
    }

    /**
     * Marks the call connected, and on the first connect records setup time (example: answer at
     * 10,000 ms and connect at 12,500 ms give 2,500 ms). It stops local video for share-screen and
     * audio calls, saves the network baseline, cancels both timers, relayouts and opens the data
     * logger.
     */
    @Override
    public void onIceConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "onIceConnected");
                iceConnected = true;
                hasCallConnected = true;
                if (iceConnectedDurationTimesMs == -1) {
                    iceConnectedDurationTimesMs = System.currentTimeMillis() - callBuildupTimeMs;
                    callingStartedTimesMs = System.currentTimeMillis();
                }
                // Counted on every connect, including reconnects, so later network changes and ICE
                // failures are handled.
                ++mConnectedTimes;

                if (shareScreen && peerConnectionClient != null) {
                    LogUtil.LogD(TAG, "receive a share screen call, stop local video publish");
                    peerConnectionClient.stopVideoSource();
                }

                if (!useVideo && peerConnectionClient != null) {
                    LogUtil.LogD(TAG, "receive a audio call, stop local video publish");
                    peerConnectionClient.stopVideoSource();
                }

                if (listener != null) {
                    // This early return leaves the state, network baseline and timers unchanged,
                    // and it is reached only when a listener is registered.
                    if (peerConnectionClient == null) {
                        LogUtil.LogW(TAG, "Call is connected in closed or error state");
                        return;
                    }
                    peerConnectionClient.enableStatsEvents(true, 1000);
                    listener.onPeerCallConnected();
                }
                mConnectionState = ConnectionState.CONNECTED;

                mOrgConnectedNetType = NetTypeUtils.getNetDetailType(context);
                // A connect over a non-Wi-Fi network implies mobile data is acceptable; over Wi-Fi
                // the name is kept so that a switch to another Wi-Fi counts as a change.
                if (mOrgConnectedNetType != NetTypeUtils.NET_SUB_TYPE_WIFI) {
                    mAcceptMobileNet = true;
                } else {
                    mOrgWifiExtraName = NetTypeUtils.getWifiExtraName(context);
                    mAcceptMobileNet = false;
                }

                if (recallTimer != null) {
                    recallTimer.cancel();
                    recallTimer = null;
                }
                if (mReconnectTimer != null) {
                    mReconnectTimer.cancel();
                    mReconnectTimer = null;
                }

                updateVideoView();
                openDataLogger();
            }
        });
    }

    /**
     * Tells the host a recovery is in progress and restarts the delay clock. With no network the
     * state becomes WAIT_NET_RECOVER; otherwise the callee waits for a reconnect message, and the
     * initiator's state is left for onPeerConnectionError.
     */
    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "onIceDisconnected");
                if (listener != null) {
                    listener.onPeerCallDisonnectAndRecover();
                }

                iceConnected = false;
                callStartedTimeMs = System.currentTimeMillis();

                if (NetTypeUtils.getNetDetailType(context) == NetTypeUtils.NET_SUB_TYPE_NONE) {
                    LogUtil.LogD("VideoConf", "net is unavailable.");
                    mConnectionState = ConnectionState.WAIT_NET_RECOVER;
                } else {
                    if (!initiator) {
                        mConnectionState = ConnectionState.WAIT_RECONNECT_MSG;
                    }
                }
            }
        });
    }

    /**
     * A remote stream shrinks the local preview into a corner through updateVideoView; removing it
     * makes the preview full screen again.
     */
    @Override
    public void onStreamAdded(final MediaStream stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasRemoteStream = true;
                updateVideoView();

                if (listener != null)
                    listener.onRemoteStreamAdd();
            }
        });
    }

    @Override
    public void onStreamRemoved(MediaStream stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasRemoteStream = false;
                updateVideoView();

                if (listener != null)
                    listener.onRemoteStreamRemoved();
            }
        });
    }

    /**
     * Runs on the reporting thread, not the UI thread. Only a close during CLOSING leads to a
     * rebuild: the state becomes CONNECTING, which makes the reconnect and net-change handlers
     * skip, then a new factory is built and signalling is reconnected, which ends in
     * onConnectedToRoom.
     */
    @Override
    public void onPeerConnectionClosed() {
        LogUtil.LogD(TAG, "onPeerConnectionClosed");
        if (mConnectionState == ConnectionState.CLOSING) {
            LogUtil.LogD(TAG, "connectToParterner...");
            mConnectionState = ConnectionState.CONNECTING;

            peerConnectionClient = PeerConnectionClient.getInstance();
            peerConnectionClient.createPeerConnectionFactory(context, peerConnectionParameters, this);

            appRtcClient.connectToParterner(parternerConnectionParameters, initiator);
        }
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stats go to the data logger and pingback only when a listener is registered.
                if (listener != null) {
                    listener.onConnectionStatus(reports);
                    if (peerDataLogger != null) {
                        peerDataLogger.updateStats(reports);
                    }
                    if (peerPingBack != null) {
                        peerPingBack.updateMediaDatas(reports);
                    }
                }
            }
        });
    }

    /**
     * Marks the state FAILED, then tries recovery only for an ICE failure after at least one
     * connect; anything else is fatal. Example: with no network the initiator starts a 30 s
     * one-shot wait that fails unless the network listener reconnects first. The callee always
     * starts a 30 s wait for a reconnect message.
     */
    @Override
    public void onPeerConnectionError(final String description) {
        LogUtil.LogE(TAG, "onPeerConnectionError error: " + description);
        mConnectionState = ConnectionState.FAILED;

        if (description.contains("ICE connection failed.") && mConnectedTimes != 0) {
            if (description.contains("ICE connection failed.")) {
                if (initiator) {
                    if (NetTypeUtils.getNetDetailType(context) == NetTypeUtils.NET_SUB_TYPE_NONE) {
                        LogUtil.LogD(TAG, "ActivedNetWorkType is NET_SUB_TYPE_NONE and wait net recover.");

                        if (mReconnectTimer == null) {
                            LogUtil.LogD(TAG, "create Timer wait for localnet recover.");
                            mReconnectTimer = new Timer();
                        }
                        if (mReconnectTimer != null) {
                            mReconnectTimerCount = 0;
                            mEnableCountTimes = false;
                            // A one-shot at 30,000 ms with counting off, so ReconnectTimer reports
                            // failure on its only run unless this timer is cancelled first.
                            mReconnectTimer.schedule(new ReconnectTimer(), 30000L);
                        } else {
                            LogUtil.LogD(TAG, "mReconnectTimer is " + mReconnectTimer);
                        }
                    } else {
                        int activedNetType = NetTypeUtils.getNetDetailType(context);
                        // A switch to a non-Wi-Fi network without mobile-data acceptance waits for
                        // the user's choice from the network listener's prompt instead of
                        // reconnecting.
                        if (NetTypeChanged(activedNetType, mOrgConnectedNetType, mOrgWifiExtraName) && activedNetType != NetTypeUtils.NET_SUB_TYPE_WIFI && !mAcceptMobileNet) {
                            LogUtil.LogD(TAG, "wait user make choice. ");
                            return;
                        } else {
                            LogUtil.LogD(TAG, "onPeerConnectionError,send reconnect msg.");

                            JSONObject reconnectMsg = new JSONObject();
                            try {
                                reconnectMsg.put("type", "reconnect");
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }

                            // WAIT_ACK_MSG is set before sending, as in sendReconnectRequest, so
                            // the reconnect_ack handler accepts the reply.
                            mConnectionState = ConnectionState.WAIT_ACK_MSG;
                            channel.sendMessage(peerId, reconnectMsg.toString());

                            if (mReconnectTimer == null) {
                                LogUtil.LogD(TAG, "create mReconnectTimer.");
                                mReconnectTimer = new Timer();
                            }
                            if (mReconnectTimer != null) {
                                mReconnectTimerCount = 0;
                                mEnableCountTimes = true;
                                mReconnectTimer.schedule(new ReconnectTimer(), 1000, 1 * 1000);
                            } else {
                                LogUtil.LogD(TAG, "mReconnectTimer is " + mReconnectTimer);
                            }
                        }
                    }
                } else {
                    if (mReconnectTimer == null) {
                        LogUtil.LogD("VideoConf", "create mReconnectTimer for answer side.");
                        mReconnectTimer = new Timer();
                    }
                    // The callee's state is set before the timer starts; a reconnect message from
                    // the initiator cancels this timer.
                    mConnectionState = ConnectionState.WAIT_RECONNECT_MSG;
                    if (mReconnectTimer != null) {
                        mReconnectTimerCount = 0;
                        mEnableCountTimes = false;
                        mReconnectTimer.schedule(new ReconnectTimer(), 30000L);
                    } else {
                        LogUtil.LogD(TAG, "mReconnectTimer is " + mReconnectTimer);
                    }
                }
            }
        } else {
            LogUtil.LogE(TAG, "onPeerConnectionError, unhandled, exit");

            mConnectFail = true;
            if (listener != null) {
                listener.onError("PEER SETUP ERROR");
            }
        }
    }

    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "onConnectedToRoom");
                RTCPeerCallManager.this.onConnectedToRoomInternal(params);
            }
        });
    }

    // Should be called from UI thread
    public void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;

        signalingParameters = params;

        peerConnectionClient.createPeerConnection(rootEglBase.getContext(), localRender, remoteRender,
                signalingParameters);

        if (signalingParameters.initiator) {
            peerConnectionClient.createOffer();
        } else {
            appRtcClient.handleUnhandleredMsgs();
        }
    }

    /**
     * The answer is created only after the remote offer is set, and only on the callee side; the
     * initiator just applies the answer it receives.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "onRemoteDescription");
                if (peerConnectionClient == null) {
                    LogUtil.LogE(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                LogUtil.LogD(TAG, "Received remote " + sdp.type + ", delay=" + delta + "ms");
                peerConnectionClient.setRemoteDescription(sdp);
                if (!initiator) {
                    LogUtil.LogD(TAG, "Creating ANSWER...");
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "onRemoteIceCandidate");
                if (peerConnectionClient == null) {
                    LogUtil.LogE(TAG, "Received ICE candidate for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    /**
     * Callee messages go out at once. The initiator queues until the remote answer, since the
     * callee has not accepted yet; the event listener's answer case flushes the queue.
     */
    @Override
    public void onLocalMessageReady(String parternerId, String msg) {
        if (parternerId == null || msg == null) {
            LogUtil.LogE(TAG, "Error : parternerId or message is null!");
            if (listener != null) {
                listener.onError("OTHER ERROR");
            }
        }

        if (!initiator) {
            channel.sendMessage(parternerId, msg);
        } else {
            if (hasRemoteAnswer) {
                channel.sendMessage(parternerId, msg);
            } else {
                if (queuedMessages == null) {
                    queuedMessages = new LinkedList<>();
                }
                addMessageToQueue(msg);
            }
        }
    }

    @Override
    public void onSipHangUp() {
    }

    /**
     * Closing the channel ends the call through the guarded destroy.
     */
    @Override
    public void onChannelClose() {
        LogUtil.LogD(TAG, "onChannelClose");
        destroy();
    }

    @Override
    public void onChannelError(String description) {
        LogUtil.LogD(TAG, "onChannelError : " + description);
        if (listener != null) {
            listener.onError("OTHER ERROR");
        }
    }

    /**
     * A telephone call interrupts the session; the host is asked to destroy the call through
     * onPeerCallDestroy.
     */
    @Override
    public void onCatchTelephoneCall() {
        LogUtil.LogD(TAG, "onCatchTelephoneCall");
        if (listener != null) {
            listener.onPeerCallDestroy();
        }
    }

    /**
     * Runs on each ICE connect and records the call type, this user's id and the caller and callee
     * roles. If open fails the field stays null, so stats updates skip logging.
     */
    private void openDataLogger() {
        AppInfo appInfo = new AppInfo();

        if (qijuMode) {
            appInfo.callType = "qijucall";
        } else {
            appInfo.callType = "peercall";
        }

        appInfo.selfUid = myId;
        if (initiator) {
            appInfo.callerUid = myId;
            appInfo.calleeUid = peerId;
            appInfo.role = "caller";
        } else {
            appInfo.callerUid = peerId;
            appInfo.calleeUid = myId;
            appInfo.role = "callee";
        }

        peerDataLogger = new PeerDataLogger(appInfo, logRootdir);
        if (!peerDataLogger.open()) {
            peerDataLogger = null;
        }
    }

    private void closeDataLogger() {
        if (peerDataLogger != null) {
            peerDataLogger.close();
            peerDataLogger = null;
        }
    }

    /**
     * Cancels recallTimer if one is set, otherwise only logs; the field keeps its value either
     * way.
     */
    public void cancelTimer() {
        if (recallTimer != null) {
            LogUtil.LogD(TAG, "cancel the timer");
            recallTimer.cancel();
        } else {
            LogUtil.LogE(TAG, "recallTimer is" + recallTimer);
        }
    }

    /**
     * A change is a different network type, or the same Wi-Fi type with a different name from the
     * one saved at connect. Example: Wi-Fi A to Wi-Fi B gives true, and mobile to the same mobile
     * type gives false. With no saved name, a Wi-Fi switch counts as no change.
     */
    private boolean NetTypeChanged(int newNetType, int orgNetType, String orgWifiExtraInfo) {
        boolean webchanged = false;
        if (newNetType != orgNetType) {
            webchanged = true;
            LogUtil.LogD("VideoConf", "net type changed");
        } else {
            if (newNetType == NetTypeUtils.NET_SUB_TYPE_WIFI) {
                if (orgWifiExtraInfo != null) {
                    if (!orgWifiExtraInfo.equals(NetTypeUtils.getWifiExtraName(context))) {
                        webchanged = true;
                        LogUtil.LogD("VideoConf", "wifi net type changed");
                    }
                }
            }
        }

        return webchanged;
    }

    /**
     * Creates the room off the UI thread, then on the UI thread orders the two ids numerically so
     * both sides get the same pair. Example: myId "200" and peerId "100" give uid1 "100" and uid2
     * "200". Next it fetches a session id and only then sends the conference id. Long.parseLong
     * throws for ids that are not numeric.
     */
    private void createReservedRoom() {
        // rand falls in 0 to 65535, since Math.random() is below 1.
        int rand = (int) (Math.random() * 65536);
        String roomName = userId + "_" + rand;//Random suffix keeps the room name unique for the create room API
        LogUtil.LogD(TAG, "Reserved roomName = " + roomName);
        new AsyncTask<String, Void, Room>() {
            @Override
            protected Room doInBackground(String... params) {
                Map<String, Object> options = new HashMap<String, Object>();
                options.put("reserveDuration", 60 * 60 * 24);//Reserve room exist in 24 hours.
                return Utils.createRoom(context, params[0], true, options);
            }

            @Override
            protected void onPostExecute(Room room) {
                if (room == null) {
                    LogUtil.LogE(TAG, "Created reserved room failed.");
                } else {
                    mReservedRoomId = room.getId();//roomID Used in case of inviteMore.
                    LogUtil.LogD(TAG, "Created reserved roomId = " + mReservedRoomId);
                    if (Long.parseLong(myId) < Long.parseLong(peerId)) {
                        mReservedUid1 = myId;
                        mReservedUid2 = peerId;
                    } else {
                        mReservedUid1 = peerId;
                        mReservedUid2 = myId;
                    }
                    RTCConferenceManager.getSessionID(context, mReservedRoomId, mReservedUid1, mReservedUid2, new RTCConferenceManager.UIResponseCallback<String>() {

                        @Override
                        public void uiCallback(Context context, String response) {
                            mReservedSessionId = response;//SessionID used in K-v request.
                            LogUtil.LogD(TAG, "Created reserved sessionID = " + mReservedSessionId);
                            if (listener != null) {
                                listener.onGotSessionId(mReservedSessionId);
                            }
                            createAndSendConferenceID(mReservedRoomId, mReservedUid1, mReservedUid2);//ConferenceID format Just for demo, developer should choose his own strategy too avoid conflict.
                        }

                        @Override
                        public void uiCallbackError(Context context, String error) {
                            LogUtil.LogE(TAG, "Get session ID failed: " + error);
                        }
                    });
                }

            }
        }.execute(roomName);
    }

    /**
     * Example: room "r1" with uids "100" and "200" gives "r1:100#200", sent to the peer as a
     * reservedRoom message.
     */
    private void createAndSendConferenceID(String roomId, String uid1, String uid2) {
        try {
            //Just for demo.
            mReservedConferenceId = roomId + ":" + uid1 + '#' + uid2;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "reservedRoom");
            jsonObject.put("roomId", mReservedConferenceId);
            LogUtil.LogD(TAG, "Created reserved ConferenceId = " + mReservedConferenceId);
            channel.sendMessage(peerId, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.LogE(TAG, "Created and send conference ID failed.");
        }
    }

    /**
     * The receiving side parses the ids and fetches its own session id; it sends nothing back to
     * the peer.
     */
    private void receiveReservedRoom(String conferenceId) {
        praseConferenceID(conferenceId);

        RTCConferenceManager.getSessionID(context, mReservedRoomId, mReservedUid1, mReservedUid2, new RTCConferenceManager.UIResponseCallback<String>() {
            @Override
            public void uiCallback(Context context, String response) {
                mReservedSessionId = response;//SessionID used in K-v request.
                LogUtil.LogD(TAG, "Receive reserved sessionID = " + mReservedSessionId);
                if (listener != null) {
                    listener.onGotSessionId(mReservedSessionId);
                }
            }

            @Override
            public void uiCallbackError(Context context, String error) {
                LogUtil.LogE(TAG, "Get session ID failed: " + error);
            }
        });
    }

    /**
     * Accepts only one ':' with one '#' after it, and otherwise leaves the reserved fields
     * unchanged. Example: "r1:100#200" gives room r1, uid1 100 and uid2 200, while "r1:" splits to
     * one part because split drops trailing empty strings, so it is ignored.
     */
    private void praseConferenceID(String conferenceId) {
        String[] strings = conferenceId.split(":");
        if (strings.length == 2) {
            if (strings[1].split("#").length == 2) {
                mReservedRoomId = conferenceId.split(":")[0];
                mReservedUid1 = conferenceId.split(":")[1].split("#")[0];
                mReservedUid2 = conferenceId.split(":")[1].split("#")[1];
                LogUtil.LogD(TAG, "Receive reserved roomId = " + mReservedRoomId);
            }
        }
    }

    /**
     * States used by reconnection. FAILED is set after an error or network change, WAIT_ACK_MSG
     * while the caller waits for an ack, and WAIT_RECONNECT_MSG or WAIT_NET_RECOVER while waiting.
     * CLOSING means a rebuild is due once closed, CONNECTING that the rebuild is under way, and
     * CONNECTED that ICE is up; the NULL constant is not assigned in this class.
     */
    private enum ConnectionState {
        NULL,
        CONNECTING,
        CONNECTED,
        FAILED,
        WAIT_NET_RECOVER,
        WAIT_RECONNECT_MSG,
        WAIT_ACK_MSG,
        CLOSING,
    }
}
