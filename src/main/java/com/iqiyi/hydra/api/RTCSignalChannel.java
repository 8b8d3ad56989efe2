/*
 * Connects a SIP manager to the app by posting its incoming messages and events onto the main
 * thread, where they are emitted as events or handed to a call listener. Call-control requests
 * (invite, answer, reject, cancel, hang up, send message) go back to the same manager. Incoming
 * invites are rejected while a phone call is ringing or off-hook, or while the SIP status is busy.
 * Group invites arrive as JSON messages of type "groupChat", and each one is answered with an ack.
 * Credentials, the initialized flag and the SIP manager are changed in Runnables posted to the
 * main Handler. open() or login(...) must run before the call-control methods do anything, and
 * close() releases the manager and the phone listener.
 */
package com.iqiyi.hydra.api;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.hydra.qos.DataLogger;
import com.iqiyi.hydra.utils.PPPrefUtils;
import com.iqiyi.hydra.video.VideoInfoTask;
import com.peldenor.sipjni.SIPManager;
import com.peldenor.sipjni.SipServerAllocTask;
import com.peldenor.sipjni.SipStatusManager;

import java.io.File;

import org.bradarex.apprtc.util.LogUtil;
import org.bradarex.apprtc.util.SipLogger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event delivery goes through emit(...) inherited from RTCEmitter, using the RTC_EVENT,
 * RTC_MESSAGE and RTC_NETWORK_CHANGE names as the first argument.
 */
public class RTCSignalChannel extends RTCEmitter {

    public static final String RTC_EVENT = "event";
    public static final String RTC_EVENT_AUDIO_INVITE = "audio-invite";
    public static final String RTC_EVENT_VIDEO_INVITE = "video-invite";
    public static final String RTC_EVENT_SHARESCREEN_INVITE = "sharescreen-invite";
    /**
     * This and the following constants through RTC_REQUEST_LANDSCAPE are emitted as the second
     * argument of an RTC_EVENT, chosen from the numeric SIP event code in initSip().
     */
    public static final String RTC_EVENT_AUDIO_ANSWER = "audio-answer";
    public static final String RTC_EVENT_VIDEO_ANSWER = "video-answer";
    public static final String RTC_EVENT_CANCEL = "cancel";
    public static final String RTC_EVENT_REJECT = "reject";
    public static final String RTC_EVENT_HUNGUP = "hungup";
    public static final String RTC_EVENT_RINGING = "ringing";
    public static final String RTC_EVENT_PROCEEDING = "proceeding";
    public static final String RTC_EVENT_BUSY = "busy";
    public static final String RTC_EVENT_ANSWERACK = "answerack";
    public static final String RTC_EVENT_REMOTEHANDLE = "remotehandle";
    public static final String RTC_REQUEST_LANDSCAPE = "requestlandscape";

    /**
     * Emitted with the peer id and message text, plus a generated call id when a pass-through
     * group invite arrives while busy.
     */
    public static final String RTC_MESSAGE = "message";
    /**
     * Emitted with the reachable flag from setNetworkReachable.
     */
    public static final String RTC_NETWORK_CHANGE = "networkchange";

    /**
     * Receives only the invites that get past the phone-call and busy checks.
     */
    public interface RTCCallListener {
        void onPeerInvited(String peerId, boolean isVideoCall, boolean isScreenShare);
        void onGroupInvited(String roomId, String peerId, String groupId, String creator, String callId, boolean isScreenShare);
    }

    /**
     * Notified on each change to a ringing or off-hook phone state, once open() has registered the
     * phone listener.
     */
    public interface TelephoneCallListener {
        void onCatchTelephoneCall();
    }

    /**
     * Every public lifecycle method posts its work through this handler, so the fields below are
     * changed on the main thread.
     */
    private Handler mainHandler;
    private Context context;
    /**
     * Set when options hold the needed credentials, or by the first login(...); open() starts SIP
     * only when this is true.
     */
    private boolean initialized;
    /**
     * May be null after construction; login(...) creates it on demand and logout() blanks its
     * credentials.
     */
    private RTCOptions options;
    /**
     * Null until initSip() runs and again after close(); the call-control methods return false
     * while it is null.
     */
    private SIPManager sipManager;
    private RTCCallListener listener;
    private TelephoneCallListener telephoneCallListener;
    private SipLogger logger;

    /**
     * Non-null only between a successful open() and close().
     */
    private PhoneStateListener phoneStateListener;

    private RTCConfig config;

    /**
     * The constructor starts server allocation, log upload and codec probing before checking
     * options; log upload is skipped when options is null. SIP itself
     * starts only in open() or login().
     */
    public RTCSignalChannel(Context context, RTCConfig config, RTCOptions options) {
        this.context = context;
        this.options = options;
        this.config = config;

        initialized = false;
        mainHandler = new Handler(context.getMainLooper());

        sipServerAlloc();
        if (options != null) {
            uploadLogFile();
        }
        initVideoCodecInfo();

        sipManager = null;
        if (options == null || TextUtils.isEmpty(options.username) || TextUtils.isEmpty(options.nickname)
                || TextUtils.isEmpty(options.password) || TextUtils.isEmpty(options.logRootdir)) {
            Log.w("Sip", "RTCSignalChannel invalid options: can't initialize SIP yet!");
        } else {
            initialized = true;
        }
    }

    /**
     * Only one listener is held; each call replaces the previous one.
     */
    public void registerListener(RTCCallListener listener) {
        this.listener = listener;
    }

    public void unregisterListener() {
        this.listener = null;
    }



    public void registerTelephoneCallListener(TelephoneCallListener listener) {
        this.telephoneCallListener = listener;
    }

    public void unregisterTelephoneCallListener() {
        this.telephoneCallListener = null;
    }

    /**
     * Runs only from open(), and only when the channel is initialized.
     */
    private void initPhoneCallListener() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                // The idle state is ignored, so the listener hears about ringing and off-hook but
                // not about the end of a call.
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        LogUtil.LogD("Sip", "TelephoneCall: onCatchTelephoneCall");
                        if (telephoneCallListener != null) {
                            LogUtil.LogD("Sip", "TelephoneCall: notify RTCManager");
                            telephoneCallListener.onCatchTelephoneCall();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Called from close() even if open() never ran; a null phoneStateListener is then not
     * passed to listen().
     */
    private void destroyPhoneCallListener() {
        if (phoneStateListener == null) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE unsubscribes; clearing the field makes a second close() return early.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneStateListener = null;
    }

    /**
     * Requires non-null options. For example, with logRootdir "app" the log path becomes the
     * external storage directory followed by "/app/hydra_log".
     */
    public synchronized void uploadLogFile(){
        LogUtil.uploadLogFile(context, Environment.getExternalStorageDirectory().toString()+File.separator+options.logRootdir+File.separator+"hydra_log");
        DataLogger.uploadQosFiles(context, options.logRootdir);
    }

    public synchronized void initVideoCodecInfo(){
        // Starts the probe as an async task and does not wait for it.
        new VideoInfoTask(context).execute();
    }

    public synchronized void sipServerAlloc(){
        // The task receives this channel and the cluster URL from config; relogin() reuses this
        // method.
        new SipServerAllocTask(context, this).execute(config.getSipClusterUrl());
    }

    /**
     * Returns 0 at once, before the posted Runnable runs, so the value does not say whether SIP
     * started.
     */
    public int open() {
        int ret = 0;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Sip", "RTCSignalChannel open: initialized = "+ initialized);
                // When not initialized nothing happens here; login(...) can start SIP later.
                if (initialized) {

                    initSip();
                    initPhoneCallListener();
                }
            }
        });
        return ret;
    }

    /**
     * Saves uid and token to preferences, creates the logger, passes the credentials to the
     * manager, attaches both listeners and only then calls start().
     */
    private void initSip() {

        PPPrefUtils.setHydraUid(context, options.username);
        PPPrefUtils.setHydraToken(context, options.password);

        logger = SipLogger.init(options.username, options.logRootdir);
        sipManager = SIPManager.getInstance(context);
        sipManager.setUsername(options.username);
        sipManager.setNickname(options.nickname);
        sipManager.setPassword(options.password);
        // Arguments are peer id, message text and a pass-through flag; handling is moved onto the
        // main thread.
        sipManager.on("sip_message", new Listener() {
            @Override
            public void call(final Object... args) {
                if (args.length > 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String peerId = (String) args[0];
                            String message = (String) args[1];
                            boolean passThroughMessage = (boolean) args[2];

                            // JSON messages of type "groupChat" go to group handling, and any
                            // other text is emitted unchanged.
                            if (isGroupChat(message)) {
                                handleGroupMessage(peerId, message, passThroughMessage);
                            } else {
                                emit(RTC_MESSAGE, peerId, message);
                            }
                        }
                    });
                }
            }
        });

        sipManager.on("sip_event", new Listener() {
            @Override
            public void call(Object... args) {
                // args[0] is the event code and args[1] the remote user id.
                int event = (int) args[0];
                String subEvent = "";
                String userId = "";
                switch (event) {
                    // incoming audio (0), video (1) or screen-share (2) invite
                    case 0:
                    case 1:
                    case 2:

                        // An active phone call takes priority, so the SIP invite is rejected
                        // before the SIP status is checked.
                        if (telephoneInUse()) {
                            LogUtil.LogD("Sip", "In a telephone call, reject this sip call.");
                            reject();
                        } else {

                            // For example, event 1 gives video true and screen share false, and
                            // event 2 gives both true.
                            boolean signalIsVideo = 0 != event;
                            boolean isScreenShare = 2 == event;
                            SipStatusManager.SipStatus sip_status = SipStatusManager.getInstance().getCurrentSipStatus();
                            // Both busy statuses reject the call; otherwise the listener decides,
                            // if one is registered.
                            if (sip_status == SipStatusManager.SipStatus.BUSY || sip_status == SipStatusManager.SipStatus.GROUPBUSY) {
                                reject();
                            } else if (listener != null) {
                                listener.onPeerInvited((String) args[1], signalIsVideo, isScreenShare);
                            }
                        }
                        // Returning here keeps invite codes from also being emitted as an
                        // RTC_EVENT.
                        return ;
                    // The remaining codes map to sub-event names; for example, code 7 is emitted
                    // as "hungup".
                    case 3:
                        subEvent = RTC_EVENT_CANCEL;
                        break;
                    case 4:
                        subEvent = RTC_EVENT_AUDIO_ANSWER;
                        break;
                    case 5:
                        subEvent = RTC_EVENT_VIDEO_ANSWER;
                        break;
                    case 6:
                        subEvent = RTC_EVENT_REJECT;
                        break;
                    case 7:
                        subEvent = RTC_EVENT_HUNGUP;
                        break;
                    case 15:
                        subEvent = RTC_EVENT_RINGING;
                        break;
                    case 8:
                        subEvent = RTC_EVENT_PROCEEDING;
                        break;
                    case 11:
                        subEvent = RTC_EVENT_BUSY;
                        break;
                    case 9:
                        subEvent = RTC_EVENT_ANSWERACK;
                        break;
                    case 16:
                        subEvent = RTC_EVENT_REMOTEHANDLE;
                        break;
                    case 17:
                        subEvent = RTC_REQUEST_LANDSCAPE;
                        break;
                }

                userId = (String)args[1];
                // Final copies so the posted Runnable can capture them.
                final String strSubEvent = subEvent;
                final String strUserId = userId;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emit(RTC_EVENT, strSubEvent, strUserId);
                    }
                });
            }
        });

        sipManager.start();
    }

    /**
     * Returns "Unknow" until initSip() has created the manager, and again after close().
     */
    public String sipStackInfo() {
        String ret;
        if (sipManager != null) {
            ret = "Platform-" + sipManager.sipPlatform() +  ", Version-" + sipManager.sipVersion();
        } else {
            ret = "Unknow";
        }
        return ret;
    }

    /**
     * Any empty argument aborts without registering. The first call builds options and starts SIP.
     * A later call with a different username updates the running manager's credentials without
     * restarting it, and the same username keeps the old nickname and password. Registration is
     * then requested in every case that gets past the empty check.
     */
    public void login(final String username, final String nickname, final String password) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Sip", "RTCSignalChannel login");
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(nickname) || TextUtils.isEmpty(password)) {
                    return ;
                }

                if (!initialized) {
                    Log.d("Sip", "Initialize the sip manager");
                    if (options == null) {
                        options = new RTCOptions();
                    }
                    options.username = username;
                    options.nickname = nickname;
                    options.password = password;
                    initialized = true;
                    initSip();
                } else if (!options.username.equals(username)) {
                    LogUtil.LogD("Sip", "Username has changed, re-init the sipManager");
                    options.username = username;
                    options.nickname = nickname;
                    options.password = password;
                    PPPrefUtils.setHydraUid(context, options.username);
                    PPPrefUtils.setHydraToken(context, options.password);
                    if (sipManager != null) {
                        sipManager.setUsername(options.username);
                        sipManager.setNickname(options.nickname);
                        sipManager.setPassword(options.password);
                    }
                }

                if (sipManager != null) {
                    sipManager.registerSIP();
                }
            }
        });
    }

    /**
     * Re-registers with the credentials already held, and does nothing before initSip().
     */
    public void login() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sipManager != null) {
                    sipManager.registerSIP();
                }
            }
        });
    }

    /**
     * Starts a fresh server allocation task rather than calling registerSIP() directly.
     */
    public void relogin(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD("Sip", "RTCSignalChannel relogin");
                sipServerAlloc();
            }
        });
    }

    /**
     * The manager is left running with blank credentials, so a later login(...) can fill them in
     * again.
     */
    public void logout() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD("Sip", "RTCSignalChannel logout");
                if (sipManager != null) {
                    sipManager.setUsername("");
                    sipManager.setNickname("");
                    sipManager.setPassword("");
                    sipManager.unRegisterSIP();
                }
                if (options != null) {
                    options.username = "";
                    options.nickname = "";
                    options.password = "";
                }
            }
        });
    }

    /**
     * Returns 0 at once. initialized stays true, so a later open() starts SIP again with a new
     * manager.
     */
    public int close() {
        int ret = 0;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD("Sip", "RTCSignalChannel close");
                if (sipManager != null) {
                    sipManager.close();
                    sipManager = null;
                }
                destroyPhoneCallListener();
            }
        });
        return ret;
    }

    boolean hasRegister(){
        return sipManager.hasRegistered();
    }

    /**
     * This and the following call-control methods run on the caller's thread, return false without
     * a manager, and otherwise return the manager's result.
     */
    boolean invite(String peerId, boolean useVideo) {
        boolean ret = false;
        if (sipManager != null) {
            ret = sipManager.sipUacCallInvite(peerId, useVideo);
        }
        return ret;
    }

    boolean answer(boolean useVideo) {
        boolean ret = false;
        if (sipManager != null) {
            ret = sipManager.sipUasCallAnswer(useVideo);
        }
        return ret;
    }

    boolean reject() {
        boolean ret = false;
        if (sipManager != null) {
            ret = sipManager.sipUasCallReject();
        }
        return ret;
    }

    boolean cancel() {
        boolean ret = false;
        if (sipManager != null) {
            ret = sipManager.sipUacCancelCall();
        }
        return ret;
    }

    /**
     * The inviter side uses the Uac calls, like invite() and cancel(), and the answering side uses
     * the Uas calls, like answer() and reject().
     */
    boolean hungup(boolean fromInviter) {
        boolean ret = false;
        if (sipManager != null) {
            if (fromInviter) {
                ret = sipManager.sipUacCallHangup();
            } else {
                ret = sipManager.sipUasCallHangup();
            }
        }
        return ret;
    }

    /**
     * Plain messages are sent without the pass-through flag.
     */
    boolean sendMessage(String peerId, String message) {

        return sendMessageWithPassThrough(peerId, message, false);
    }

    boolean sendMessageWithPassThrough(String peerId, String message, boolean passThrough) {
        boolean ret = false;
        if (sipManager != null) {
            // Logged after the send whatever the result.
            ret = sipManager.sipUaRunMessage(peerId, message, passThrough);
            LogUtil.LogI("Sip", "send sipMessage["+peerId+"]["+passThrough+"] : " + message);
        }
        return ret;
    }

    boolean setGroupChatCallId(String callId) {
        boolean ret = false;
        if (sipManager != null) {
            ret = sipManager.sipSetGroupCallId(callId);
        }
        return ret;
    }

    /**
     * Always posts, even on the main thread, so the work runs after the caller returns. The
     * handler is set in the constructor.
     */
    private void runOnUiThread(Runnable r) {
        if (null != mainHandler) {
            mainHandler.post(r);
        }
    }

    /**
     * Empty after logout().
     */
    String getUsername() {
        return options.username;
    }

    public void setNetworkReachable(final boolean reachable) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // reset SIP UA status
                SipStatusManager.getInstance().setCurrentSipStatus(SipStatusManager.SipStatus.UNREGISTERED);
                // relogin() posts another Runnable, so the allocation runs after this emit.
                if (reachable) relogin();

                emit(RTC_NETWORK_CHANGE, reachable);
            }
        });
    }

    /**
     * True only for a JSON object whose "type" is "groupChat"; empty or non-JSON text is logged
     * and handled as a plain message.
     */
    private boolean isGroupChat(String message) {
        boolean ret = false;
        if (!TextUtils.isEmpty(message)) {
            JSONObject jMsg = null;
            try {
                jMsg = new JSONObject(message);
                String type = jMsg.optString("type");
                if (!TextUtils.isEmpty(type) && type.equals("groupChat")) {
                    ret = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * True only when extra.type is "screen"; a missing "extra" or "type" prints the exception and
     * yields false.
     */
    private boolean isGroupScreenShare(JSONObject jMsg) {
        boolean ret = false;
        try {
            JSONObject jExtra = jMsg.getJSONObject("extra");
            String roomType = jExtra.getString("type");
            if (!TextUtils.isEmpty(roomType) && "screen".equals(roomType)) {
                ret = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Treats an empty status or "inviteMessage" as an invite, emits other statuses as plain
     * messages, and silently drops invites without a roomId.
     */
    private void handleGroupMessage(String peerId, String message, boolean passThrough) {
        JSONObject jMsg = null;
        try {
            jMsg = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String typeChat = jMsg.optString("type");
        if (!TextUtils.isEmpty(typeChat) && typeChat.equals("groupChat")) {
            boolean isScreenShare = isGroupScreenShare(jMsg);
            String status = jMsg.optString("status");
            if (TextUtils.isEmpty(status) || "inviteMessage".equals(status)) {
                final String roomId = jMsg.optString("roomId");
                if (!TextUtils.isEmpty(roomId)) {
                    // For example, roomId "r1" at millisecond 1000 gives "r1_1000".
                    String callId = roomId + "_" + System.currentTimeMillis();
                    // The ack goes out before the busy checks, so the inviter may get an ack
                    // followed by a deny.
                    sendGroupChatAckMessage(peerId, roomId, callId);
                    if (telephoneInUse()) {

                        LogUtil.LogD("Sip", "In a telephone call, ignore this sip group call.");
                        sendGroupChatBusyMessage(peerId, roomId, callId);
                    } else {

                        SipStatusManager.SipStatus sip_status = SipStatusManager.getInstance().getCurrentSipStatus();
                        if (sip_status == SipStatusManager.SipStatus.GROUPBUSY) {
                            sendGroupChatBusyMessage(peerId, roomId, callId);
                        } else if (sip_status == SipStatusManager.SipStatus.BUSY && passThrough) {
                            emit(RTC_MESSAGE, peerId, message, callId);
                        } else if (listener != null){
                            listener.onGroupInvited(roomId, peerId, jMsg.optString("groupId"), jMsg.optString("creator"),
                                    callId, isScreenShare);
                        }
                    }
                }
            } else {
                emit(RTC_MESSAGE, peerId, message);
            }

        }
    }

    /**
     * Nothing is sent for an empty peer id; the deny message below follows the same rule.
     */
    private void sendGroupChatAckMessage(String peerId, String roomId, String callId) {
        if (!TextUtils.isEmpty(peerId)) {
            JSONObject jAckObj = new JSONObject();
            try {
                jAckObj.put("type", "groupChat");
                jAckObj.put("roomId", roomId);
                jAckObj.put("callId", callId);
                jAckObj.put("status", "ack");

                sendMessage(peerId, jAckObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendGroupChatBusyMessage(String peerId, String roomId, String callId) {
        if (!TextUtils.isEmpty(peerId)) {
            JSONObject jBusyObj = new JSONObject();
            try {
                jBusyObj.put("type", "groupChat");
                jBusyObj.put("roomId", roomId);
                jBusyObj.put("callId", callId);
                jBusyObj.put("status", "deny");

                sendMessage(peerId, jBusyObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the current call state at call time; any unlisted state counts as not in use.
     */
    private boolean telephoneInUse() {
        boolean in_use = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                LogUtil.LogD("Sip", "TelephonyManager: CALL_STATE_RINGING");
                in_use = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                LogUtil.LogD("Sip", "TelephonyManager: CALL_STATE_OFFHOOK");
                in_use = true;
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                LogUtil.LogD("Sip", "TelephonyManager: CALL_STATE_IDLE");
                in_use = false;
                break;
            default:
                break;
        }

        return in_use;
    }

}
