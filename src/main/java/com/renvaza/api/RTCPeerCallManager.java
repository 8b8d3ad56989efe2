/*
 * Drives one call with one peer from either the inviting or the answering side, over a shared
 * signal channel. The constructor subscribes to the channel's events, messages and network
 * changes, registers with CallManager, marks the SIP status busy, and replays anything queued for
 * this peer. startCallDefault (caller) or startCallNow (callee) then begins the call. handleEvent
 * and handleMessage advance the flags started, accepted, connected, hungUp and groupCall.
 * Callbacks from other threads pass through postToMain, so this state is used on the main looper.
 * hangUp ends the call according to its role. destroy is the final step: it unsubscribes, resets
 * the status and releases the renderers, after which the event, message, network and phone
 * handlers do nothing.
 */
package com.renvaza.api;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.renvaza.c.AudioRoute;
import com.renvaza.c.SessionInfo;
import com.renvaza.call.CallManager;
import com.renvaza.common.NetworkUtils;
import com.renvaza.common.PreferenceUtils;
import com.renvaza.core.event.EventEmitter;
import com.renvaza.core.log.Logger2;
import com.renvaza.sip.SipStatusManager;
import com.intel.webrtc.conference.Room;
import com.iqiyi.hydra.room.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One peer (one-to-one) call over the SIP signal channel: the caller starts a session on the
 * conference server and invites the peer, the callee answers; SIP events and peer messages drive
 * the call's state, and the listeners hear it on the main thread.
 */
public class RTCPeerCallManager {
    private static final String TAG = "VideoConf";
    private static final String SUB_TAG = "RTCPeerCallManager";
    /**
     * Period of the statistics loop, and also the delay before the first report after the call
     * connects.
     */
    private static final int STATS_INTERVAL_MS = 2000;

    /** Call progress: ringing, answer, end, failures, the session and a move to a group call. */
    public interface ExtendedCallEventListener {
        void onPeerCallRinging();

        void onPeerCallAccepted();

        void onPeerCallRejected();

        void onPeerCallCanceled();

        void onPeerCallHangup();

        void onPeerCallBusy();

        void onPeerCallUsingMobileData(CallListener callListener);

        void onPeerCallRemoteHandle();

        void onError(int error);

        void onPeerCallConnected();

        void onPeerCallDisconnectAndRecover();

        void onPeerCallRequestFailure(int failReason);

        void onPeerCallToGroupCall(String groupCallInfo, String peerId, String callId);

        void onGotSessionId(String sessionId, int roomType);
    }

    /** Media side of the call: statistics, audio, devices, modes and rendering. */
    public interface MediaEventListener {
        void onConnectionStatus(StatsReport[] reports);

        void onGotRecordAudioData(byte[] pcmData, int sampleOffset, int sampleNum, int sampleRate, int volume);

        void onTelephoneCallStateChanged(int callState);

        void onAudioVideoSwitch(boolean audioOnly);

        void onPeerStreamStateChange(int streamId);

        void onAudioDeviceChanged(Set<AudioRoute> routes, AudioRoute currentRoute);

        void onScreenSwitch();

        void onFirstFrameRendered(int trackingId);

        void onRequestOrientationChanged(boolean landscape);

        void onQualityUpdate(int quality);
    }

    private final Context context;
    private final RtcSignalChannel channel;
    private final CallConfig config;
    /**
     * Main-looper handler for replayed queued input, the statistics loop and callbacks that arrive
     * from other threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String peerId;
    /**
     * Fixed at construction. It picks the caller or callee branch when hanging up and when answer
     * events arrive.
     */
    private final boolean initiator;
    /**
     * Starts true when either video or screen sharing is configured. switchMode, a remote
     * constraints or screen message, and an audio-answer can change it later. It decides what is
     * invited, whether onConnected renders, and the frame values in the statistics.
     */
    private boolean useVideo;

    private ExtendedCallEventListener callListener;
    private MediaEventListener mediaListener;

    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;

    /**
     * Set only on the caller, after the session starts; hangUp cancels the server session only
     * when this is non-empty.
     */
    private String sessionId;
    /**
     * The caller fills this from sendReservedRoom and the callee from a reservedRoom message. A
     * groupChat invite moves the call only when it names this room.
     */
    private String reservedRoomId;
    /**
     * started blocks a second start. accepted means the call was answered, and makes hangUp send a
     * hang-up instead of a cancel or a reject. connected gates the statistics and network handling
     * and is cleared by stopMedia. hungUp is set by a local or remote end. groupCall makes destroy
     * skip the hang-up and leave the SIP status alone.
     */
    private boolean started, accepted, connected, hungUp, destroyed, groupCall, paused;
    /**
     * Remembers a loss, so that only a reconnect after a loss is announced as connected again.
     */
    private boolean networkLost;
    /**
     * Starts with the front camera. Toggling it changes only this flag and the local mirroring.
     */
    private boolean frontCamera = true;
    /**
     * elapsedRealtime at connection, the base for the googDuration value in collectStats.
     */
    private long connectedAtMs;

    private final EventEmitter.Listener eventListener = new EventEmitter.Listener() {
        @Override
        public void call(final Object... args) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    // Channel arguments are read by position: event name, sender, and an optional
                    // third string. For callfailure the third string is the reason. When it is
                    // absent, null is passed.
                    handleEvent((String) args[0], (String) args[1], args.length > 2 ? (String) args[2] : null);
                }
            });
        }
    };

    private final EventEmitter.Listener messageListener = new EventEmitter.Listener() {
        @Override
        public void call(final Object... args) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    // Arguments are sender, JSON text and an optional call id. A groupChat
                    // transfer needs that call id.
                    handleMessage((String) args[0], (String) args[1], args.length > 2 ? (String) args[2] : null);
                }
            });
        }
    };

    private final EventEmitter.Listener networkListener = new EventEmitter.Listener() {
        @Override
        public void call(Object... args) {
            // No post here, because handleNetworkChange does its own hop to the main thread.
            handleNetworkChange((Boolean) args[0]);
        }
    };

    private final RtcSignalChannel.PhoneStateCallback phoneListener = new RtcSignalChannel.PhoneStateCallback() {
        @Override
        public void onTelephoneIdle() {
            // Telephony changes are passed to the media listener as TelephonyManager CALL_STATE
            // values.
            notifyPhoneState(TelephonyManager.CALL_STATE_IDLE);
        }

        @Override
        public void onTelephoneRinging() {
            notifyPhoneState(TelephonyManager.CALL_STATE_RINGING);
        }

        @Override
        public void onTelephoneOffHook() {
            notifyPhoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        }
    };

    private final CallManager.ManagedCall managedCall = new CallManager.ManagedCall() {
        @Override
        public void reconnect() {
            // A reconnect request from CallManager is handled as a network loss, so the UI hears
            // onPeerCallDisconnectAndRecover.
            handleNetworkChange(false);
        }

        @Override
        public void stop() {
            hangUp();
        }
    };

    private final Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends once stopMedia clears connected, or once the call is destroyed.
            // stopMedia also removes any pending run.
            if (!connected || destroyed) {
                return;
            }
            if (mediaListener != null) {
                mediaListener.onConnectionStatus(collectStats());
            }
            // Re-posts itself. For example, a call connected at time t reports at t+2000, t+4000
            // and so on.
            handler.postDelayed(this, STATS_INTERVAL_MS);
        }
    };

    public RTCPeerCallManager(Context activity, RtcSignalChannel channel, CallConfig config) {
        this.context = activity;
        this.channel = channel;
        this.config = config;
        this.peerId = config.remoteId;
        this.initiator = config.isInitiator;
        // Screen sharing forces the video path, so renderers are created and the invite carries
        // video.
        this.useVideo = config.useVideo || config.shareScreen;

        if (useVideo) {
            // Tracking id 1 is the local view and 0 the remote view. A null container yields a
            // null renderer, which is why every renderer use checks for null.
            localRenderer = createRenderer(config.localView, 1);
            remoteRenderer = createRenderer(config.remoteView, 0);
        }

        // Events and messages that came before this call listened (e.g. the caller's cancel while
        // the callee's screen opened) are queued by the channel: listen first, then drain them.
        channel.on("event", eventListener);
        channel.on("message", messageListener);
        channel.on("networkchange", networkListener);
        channel.setTelephoneListener(phoneListener);
        // While registered, CallManager can stop or reconnect this call through managedCall.
        CallManager.getInstance().addCall(managedCall);
        // BUSY lasts until destroy resets it to IDLE; markGroupCall replaces it with GROUPBUSY.
        SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.BUSY);

        // Posted, so they reach the listeners the caller sets right after construction.
        for (final RtcSignalChannel.QueuedSipEvent event : channel.takeQueuedEvents(peerId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replayed events go through the same peer, destroyed and listener checks as
                    // live ones.
                    handleEvent(event.getMessage(), event.getPeerId(), event.getSessionId());
                }
            });
        }
        for (final String message : channel.takeQueuedMessages(peerId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Queued messages carry no call id, so a queued groupChat invite can never
                    // move this call to a group call.
                    handleMessage(peerId, message, null);
                }
            });
        }
    }

    /**
     * handleEvent drops events while no call listener is set. It must be set in the same
     * main-thread turn as construction, or the replayed events are lost.
     */
    public void setCallListener(ExtendedCallEventListener listener) {
        this.callListener = listener;
    }

    public void setMediaEventListener(MediaEventListener listener) {
        this.mediaListener = listener;
    }

    /**
     * Caller: opens a call session on the conference server, then invites the peer over SIP.
     */
    public void startCallDefault() {
        // Once started, later calls do nothing, even if the invite failed.
        if (started || destroyed) {
            return;
        }
        started = true;
        // Reports call state 601 to the channel; destroy reports 600.
        channel.changeCallState(601);
        ConferenceApi api = RtcConfig.getInstance().getApi();
        // Without a ConferenceApi the peer is invited with no session. sessionId stays null, so
        // hangUp cancels no server session.
        if (api == null) {
            invitePeer();
            return;
        }
        api.startCall(peerId, false, peerId, new ConferenceCallback<SessionInfo>() {
            @Override
            public void onSuccess(final SessionInfo result) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The API may answer after the call was torn down; the result is then
                        // dropped.
                        if (destroyed) {
                            return;
                        }
                        sessionId = result.getSessionId();
                        // The session id is applied to the channel and reported to the listener
                        // before invitePeer runs.
                        channel.applySessionId(sessionId);
                        if (callListener != null) {
                            callListener.onGotSessionId(sessionId, result.getSessionType());
                        }
                        invitePeer();
                    }
                });
            }

            @Override
            public void onError(final String code) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.warn(TAG, SUB_TAG, "start call session failed: " + code);
                        if (!destroyed) {
                            // A failed session start does not stop the call: the invite still goes
                            // out, without a session id.
                            invitePeer();
                        }
                    }
                });
            }
        });
    }

    private void invitePeer() {
        Logger2.info(TAG, SUB_TAG, "invite " + peerId + " video=" + useVideo);
        // A false return from inviteCall is reported as request failure reason 0. The last
        // argument is "screen" only when sharing the screen.
        if (!channel.inviteCall(peerId, "", useVideo, config.shareScreen ? "screen" : "")) {
            if (callListener != null) {
                callListener.onPeerCallRequestFailure(0);
            }
        }
    }

    /**
     * Callee: answers the ringing call; the call connects when the answer is acknowledged.
     */
    public void startCallNow() {
        if (started || destroyed) {
            return;
        }
        started = true;
        // accepted is set before answering, so a later hangUp sends a hang-up instead of a reject.
        // The call connects when answerack arrives.
        accepted = true;
        channel.changeCallState(601);
        // A failed answer is reported with error 0x12d, while started and accepted stay set.
        if (!channel.answerCall(useVideo)) {
            if (callListener != null) {
                callListener.onError(0x12d);
            }
        }
    }

    /**
     * Ends the call as the state asks: the callee rejects an unanswered call, the caller cancels
     * its unanswered invite (and the session), a running call is hung up.
     */
    public void hangUp() {
        if (hungUp || destroyed) {
            return;
        }
        // Setting hungUp first makes repeated calls, including those from managedCall.stop and
        // destroy, send nothing more.
        hungUp = true;
        // Answered calls are hung up. An unanswered caller cancels both the invite and the
        // session. An unanswered callee rejects.
        if (accepted) {
            channel.hangupCall();
        } else if (initiator) {
            channel.cancelCall();
            ConferenceApi api = RtcConfig.getInstance().getApi();
            if (api != null && !TextUtils.isEmpty(sessionId)) {
                api.cancelCall(sessionId, new ConferenceCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }

                    @Override
                    public void onError(String code) {
                        // The cancel result only gets logged; the call ends locally either way.
                        Logger2.warn(TAG, SUB_TAG, "cancel call session failed: " + code);
                    }
                });
            }
        } else {
            channel.rejectCall();
        }
        // Clears connected and the statistics loop, which also stops network-change handling.
        stopMedia();
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        // A call moved to a group call is not hung up, so the peer's side of the group call
        // continues.
        if (!hungUp && !groupCall) {
            hangUp();
        }
        // Set only after hangUp, because hangUp returns early once destroyed is true.
        destroyed = true;
        stopMedia();
        channel.off("event", eventListener);
        channel.off("message", messageListener);
        channel.off("networkchange", networkListener);
        channel.clearTelephoneListener();
        channel.changeCallState(600);
        CallManager.getInstance().removeCall(managedCall);
        // A group call keeps the GROUPBUSY status set by markGroupCall. A transfer started by a
        // groupChat message sets groupCall without changing the status.
        if (!groupCall) {
            SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.IDLE);
        }
        if (localRenderer != null) {
            localRenderer.release();
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
        }
        // Listeners are cleared so that runnables still posted find nothing to call.
        callListener = null;
        mediaListener = null;
    }

    public void pause() {
        // The paused flag is only stored here and read back by isPaused.
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void switchToAudio(boolean askRemote) {
        switchMode(false, askRemote);
    }

    public void switchToVideo(boolean askRemote) {
        switchMode(true, askRemote);
    }

    private void switchMode(boolean video, boolean askRemote) {
        // Changes the local flag. With askRemote, it sends
        // {"type":"constraints","constraints":{"video":...}}, which the peer's handleMessage
        // applies and reports as audioOnly = !video.
        useVideo = video;
        if (askRemote) {
            try {
                JSONObject constraints = new JSONObject();
                constraints.put("video", video);
                JSONObject message = new JSONObject();
                message.put("type", "constraints");
                message.put("constraints", constraints);
                channel.sendMessage(peerId, message.toString());
            } catch (JSONException e) {
                Logger2.error(TAG, SUB_TAG, "constraints: " + e.getMessage());
            }
        }
        // Audio mode hides both renderers, and video mode shows them.
        setVideoVisibility(video ? View.VISIBLE : View.GONE);
        setRemoteVisibility(video ? View.VISIBLE : View.GONE);
    }

    public void setMicrophoneMute(boolean mute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    public void setSpeakerphoneOn(boolean on, boolean autoSwitch) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
        // EnumSet is mutable, so the headset can be added before the set is wrapped read-only.
        // Speaker and earpiece are always listed, and the current route follows the on flag.
        Set<AudioRoute> routes = EnumSet.of(AudioRoute.SPEAKER_PHONE, AudioRoute.EARPIECE);
        if (audioManager.isWiredHeadsetOn()) {
            routes.add(AudioRoute.WIRED_HEADSET);
        }
        if (mediaListener != null) {
            mediaListener.onAudioDeviceChanged(Collections.unmodifiableSet(routes),
                    on ? AudioRoute.SPEAKER_PHONE : AudioRoute.EARPIECE);
        }
    }

    public void switchCameraDefault() {
        frontCamera = !frontCamera;
        if (localRenderer != null) {
            // The front-camera preview is mirrored and the back one is not.
            localRenderer.setMirror(frontCamera);
        }
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    /**
     * Swaps the local and the remote video between the small and the large view.
     */
    public void updateRemoteVideo() {
        if (localRenderer == null || remoteRenderer == null) {
            return;
        }
        // Each renderer moves into the other's container. The overlay flag goes to whichever
        // renderer now sits in config.localView. For example, from the start layout the remote
        // renderer lands in localView and gets the overlay, so it draws on top.
        FrameLayout localParent = (FrameLayout) localRenderer.getParent();
        FrameLayout remoteParent = (FrameLayout) remoteRenderer.getParent();
        if (localParent == null || remoteParent == null) {
            return;
        }
        localParent.removeView(localRenderer);
        remoteParent.removeView(remoteRenderer);
        localParent.addView(remoteRenderer);
        remoteParent.addView(localRenderer);
        remoteRenderer.setZOrderMediaOverlay(localParent == config.localView);
        localRenderer.setZOrderMediaOverlay(remoteParent == config.localView);
    }

    public void setRemoteVisibility(int visibility) {
        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(visibility);
        }
    }

    public void setVideoVisibility(int visibility) {
        if (localRenderer != null) {
            localRenderer.setVisibility(visibility);
        }
    }

    /**
     * 100 fills the view with the remote video, 101 fits it in (screen sharing).
     */
    public void setRemoteScaleType(int type) {
        if (remoteRenderer != null) {
            // Only 101 fits the video; any other value fills the view.
            remoteRenderer.setScalingType(type == 101 ? RendererCommon.ScalingType.SCALE_ASPECT_FIT
                    : RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        }
    }

    public String getReservedRoomId() {
        return reservedRoomId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The call goes on as a group call: destroy keeps the SIP status and sends no hang-up.
     */
    public void markGroupCall() {
        groupCall = true;
        // Also keeps destroy from hanging up the peer.
        SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.GROUPBUSY);
    }

    private SurfaceViewRenderer createRenderer(FrameLayout container, final int trackingId) {
        if (container == null) {
            return null;
        }
        SurfaceViewRenderer renderer = new SurfaceViewRenderer(context);
        renderer.init(config.eglContext, new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaListener != null) {
                            mediaListener.onFirstFrameRendered(trackingId);
                        }
                    }
                });
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            }
        });
        // Only the local renderer (tracking id 1) is mirrored and drawn as a media overlay above
        // the remote one.
        renderer.setMirror(trackingId == 1);
        renderer.setZOrderMediaOverlay(trackingId == 1);
        container.addView(renderer);
        return renderer;
    }

    private void handleEvent(String event, String from, String extra) {
        // Unlike messages, events are dropped entirely when no call listener is set.
        if (destroyed || callListener == null) {
            return;
        }
        // Events from any id other than this call's peer are logged and ignored.
        if (!TextUtils.equals(from, peerId)) {
            Logger2.warn(TAG, SUB_TAG, "Filter this sip event : " + event + ", wrong peer id : " + from);
            return;
        }
        Logger2.debug(TAG, SUB_TAG, "Got a sip event : " + event + ", from : " + from);
        switch (event) {
            case "ringing":
                callListener.onPeerCallRinging();
                break;
            case "audio-answer":
            case "video-answer":
                // Answers count only on the caller, and only the first one; duplicates are
                // ignored.
                if (!initiator || accepted) {
                    break;
                }
                accepted = true;
                callListener.onPeerCallAccepted();
                // An audio answer to a video call drops to audio only when a media listener is
                // set. Otherwise useVideo stays true.
                if ("audio-answer".equals(event) && useVideo && mediaListener != null) {
                    useVideo = false;
                    mediaListener.onAudioVideoSwitch(true);
                }
                // The room is reserved before connecting; its result arrives later on the main
                // thread.
                sendReservedRoom();
                onConnected();
                break;
            case "answerack":
                // The callee connects on the acknowledgement of its answer; the caller ignores it.
                if (!initiator) {
                    onConnected();
                }
                break;
            case "reject":
                // Remote end events set hungUp, so a later hangUp or destroy sends nothing back.
                // Only hangup also stops the media loop.
                hungUp = true;
                callListener.onPeerCallRejected();
                break;
            case "cancel":
                hungUp = true;
                callListener.onPeerCallCanceled();
                break;
            case "hangup":
                hungUp = true;
                stopMedia();
                callListener.onPeerCallHangup();
                break;
            case "busy":
                hungUp = true;
                callListener.onPeerCallBusy();
                break;
            case "remotehandle":
                hungUp = true;
                callListener.onPeerCallRemoteHandle();
                break;
            case "requestlandscape":
                if (mediaListener != null) {
                    mediaListener.onRequestOrientationChanged(true);
                }
                break;
            case "callfailure":
                // Reason defaults to 0 when the third argument is missing or not numeric, because
                // parseInt throws NumberFormatException for null as well. For example, "3" gives
                // 3.
                int reason = 0;
                try {
                    reason = Integer.parseInt(extra);
                } catch (NumberFormatException ignored) {
                }
                callListener.onPeerCallRequestFailure(reason);
                break;
            default:
                break;
        }
    }

    private void handleMessage(String from, String msg, String callId) {
        // Messages are processed even with no call listener; each branch checks the listener it
        // uses.
        if (destroyed) {
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(msg);
        } catch (JSONException e) {
            Logger2.error(TAG, SUB_TAG, "Error : " + e.getMessage());
            // A malformed message raises error 0x132, but only when it came from this call's peer.
            if (callListener != null && TextUtils.equals(from, peerId)) {
                callListener.onError(0x132);
            }
            return;
        }
        String type = message.optString("type");
        // A group call invite may come from any member; it moves this call when it names the
        // room reserved for it.
        if ("groupChat".equals(type)) {
            // A transfer needs every condition: transfer allowed, a call id, a call listener, and
            // a room id equal to the reserved one.
            if (config.canTransfer && callId != null && callListener != null
                    && !TextUtils.isEmpty(reservedRoomId) && reservedRoomId.equals(message.optString("roomId"))) {
                groupCall = true;
                callListener.onPeerCallToGroupCall(msg, from, callId);
            }
            return;
        }
        if (!TextUtils.equals(from, peerId)) {
            Logger2.warn(TAG, SUB_TAG, "It's not the calling peer's message! ignore it!");
            return;
        }
        // optString returns "" for a missing type, which falls to the default branch.
        switch (type) {
            case "reservedRoom":
                if (config.canTransfer) {
                    // The callee learns the caller's reserved room here.
                    reservedRoomId = message.optString("roomId");
                }
                break;
            case "constraints":
                JSONObject constraints = message.optJSONObject("constraints");
                // A missing constraints object or a missing video key means video. For example,
                // {"type":"constraints"} sets useVideo true and reports onAudioVideoSwitch(false).
                boolean video = constraints == null || constraints.optBoolean("video", true);
                useVideo = video;
                if (mediaListener != null) {
                    mediaListener.onAudioVideoSwitch(!video);
                }
                break;
            case "screen":
                useVideo = true;
                if (mediaListener != null) {
                    mediaListener.onScreenSwitch();
                }
                break;
            case "streamState":
                if (mediaListener != null) {
                    // A true camera field maps to stream state 0; false or missing maps to 1.
                    mediaListener.onPeerStreamStateChange(message.optBoolean("camera") ? 0 : 1);
                }
                break;
            default:
                Logger2.warn(TAG, SUB_TAG, "Unsupport message type! ignore it!");
                break;
        }
    }

    /**
     * The caller reserves a conference room for a later move to a group call (kept 24 hours) and
     * tells the peer, so a group invite naming it is taken as this call's on both ends.
     */
    private void sendReservedRoom() {
        if (!config.canTransfer) {
            return;
        }
        // The room name is this user's id plus a random number from 0 to 65535, for example
        // "u1_40213".
        final String roomName = config.selfId + "_" + (int) (Math.random() * 65536);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> options = new HashMap<String, Object>();
                // 86400 seconds, the same reservation length that fetchWithDefaultDuration uses.
                options.put("reserveDuration", 60 * 60 * 24);
                // A blocking call, which is why it runs on its own thread; the result is handled
                // on the main thread.
                final Room room = Utils.createRoom(context, roomName, true, options);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (room == null) {
                            Logger2.error(TAG, SUB_TAG, "Created reserved room failed.");
                            return;
                        }
                        // A room created after the call was destroyed is neither stored nor
                        // announced.
                        if (destroyed) {
                            return;
                        }
                        reservedRoomId = room.getId();
                        try {
                            JSONObject message = new JSONObject();
                            message.put("type", "reservedRoom");
                            message.put("roomId", reservedRoomId);
                            channel.sendMessage(peerId, message.toString());
                        } catch (JSONException e) {
                            Logger2.error(TAG, SUB_TAG, "reservedRoom: " + e.getMessage());
                        }
                    }
                });
            }
        }, "ReservedRoom").start();
    }

    private void onConnected() {
        // Runs at most once per connection, and never after the call has ended.
        if (connected || hungUp) {
            return;
        }
        connected = true;
        connectedAtMs = SystemClock.elapsedRealtime();
        if (callListener != null) {
            callListener.onPeerCallConnected();
        }
        if (useVideo) {
            if (localRenderer != null) {
                // Both renderers are given the configured width and height, and only in video
                // mode.
                localRenderer.renderFrame(config.width, config.height);
            }
            if (remoteRenderer != null) {
                remoteRenderer.renderFrame(config.width, config.height);
            }
        }
        if (config.shareScreen && mediaListener != null) {
            mediaListener.onScreenSwitch();
        }
        // Starts the statistics loop; stopMedia ends it.
        handler.postDelayed(statsTask, STATS_INTERVAL_MS);
    }

    private void handleNetworkChange(final boolean isConnected) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Network changes matter only while connected, so they are ignored before
                // connecting and after stopMedia.
                if (!connected || destroyed || callListener == null) {
                    return;
                }
                if (!isConnected) {
                    networkLost = true;
                    callListener.onPeerCallDisconnectAndRecover();
                    return;
                }
                // A loss sets networkLost and asks the UI to show recovery. A later reconnect
                // clears it, and a reconnect without an earlier loss is ignored.
                if (!networkLost) {
                    return;
                }
                networkLost = false;
                // On mobile data, without the permanent preference, the UI is asked first. proceed
                // stores the choice through NetworkUtils and only then reports connected.
                if (isMobileNetwork() && !PreferenceUtils.getPreferences(context).getBoolean("usePermanentMobileData", false)) {
                    callListener.onPeerCallUsingMobileData(new CallListener() {
                        @Override
                        public void onEnded() {
                        }

                        @Override
                        public void onSpeakingChanged(boolean isSpeaking) {
                        }

                        @Override
                        public void proceed(boolean permanent) {
                            NetworkUtils.setUsePermanentMobileData(context, permanent);
                            if (callListener != null) {
                                callListener.onPeerCallConnected();
                            }
                        }
                    });
                } else {
                    callListener.onPeerCallConnected();
                }
            }
        });
    }

    private boolean isMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the type of the active network is checked; no active network counts as not mobile.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private void notifyPhoneState(final int state) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null && !destroyed) {
                    mediaListener.onTelephoneCallStateChanged(state);
                }
            }
        });
    }

    private void stopMedia() {
        connected = false;
        handler.removeCallbacks(statsTask);
    }

    private StatsReport[] collectStats() {
        // Integer division gives whole seconds. For example, 65432 ms gives 65.
        long seconds = (SystemClock.elapsedRealtime() - connectedAtMs) / 1000;
        // In audio mode the frame size and bitrate are reported as 0.
        StatsReport.Value[] values = new StatsReport.Value[]{
                new StatsReport.Value("googFrameWidthSent", String.valueOf(useVideo ? config.width : 0)),
                new StatsReport.Value("googFrameHeightSent", String.valueOf(useVideo ? config.height : 0)),
                new StatsReport.Value("googTargetEncBitrate", String.valueOf(useVideo ? config.bitrate : 0)),
                new StatsReport.Value("googDuration", String.valueOf(seconds))
        };
        return new StatsReport[]{new StatsReport("bweforvideo", "VideoBwe", System.currentTimeMillis(), values)};
    }

    private void postToMain(Runnable runnable) {
        // On the main thread the runnable runs inline, keeping its order with the caller. From any
        // other thread it is queued on the handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
