/*
 * Wraps the native SIPManager stack as a SIP client. A builder collects settings, and the
 * constructor resolves server addresses and starts server allocation. initialize() then creates
 * the stack and installs handlers that turn its message, acknowledgement and event callbacks into
 * calls on the listeners held by SipClient. setAccount() stores credentials and registers, and the
 * remaining methods forward call and message actions to the stack, returning false or doing
 * nothing when there is no stack. Disaster notices switch to a dispatch address and force a fresh
 * allocation, and release() drops the stack until initialize() runs again.
 */
package com.renvaza.sip.channel;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renvaza.sip.SipAccount;
import com.renvaza.sip.SipCallInfo;
import com.renvaza.sip.SipClient;
import com.renvaza.common.HydraSessionStore;
import com.renvaza.common.NetworkUtils;
import com.renvaza.common.PreferenceUtils;
import com.renvaza.common.ServerOverride;
import com.renvaza.config.AccountManager;
import com.renvaza.disaster.DisasterListener;
import com.renvaza.disaster.DisasterStatusManager;
import com.renvaza.core.event.EventEmitter;
import com.renvaza.core.log.Logger2;
import com.renvaza.core.log.Logger2.LogLevel;
import com.renvaza.sip.log.SipLogger;
import com.renvaza.sip.message.MessageType;
import com.renvaza.sip.test.FallbackListener;
import com.renvaza.sip.test.SipProtocolTester;
import com.renvaza.sip.storage.StoragePaths;
import com.renvaza.sip.alloc.SipServerAllocTask;
import com.renvaza.util.AesDecryptor;
import com.renvaza.util.Md5Utils;
import com.renvaza.util.VersionInfo;
import com.peldenor.sipjni.SIPManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SipChannelImpl extends SipClient implements DisasterListener {

    /**
     * Null until initialize() and again after release(). Every stack-backed method checks it and
     * falls back to false, an empty string or a no-op.
     */
    private SIPManager sipManager = null;
    private String appId;
    private String userId;
    private String nickname;
    private String token;
    private String deviceId;
    /**
     * The account secret. It is also passed to the stack as its realm and hashed into the AES key
     * used for server-pushed http-over-udp messages.
     */
    private String secretKey;
    private long expireTime;
    private String serverUrl;
    /**
     * When non-empty, this host replaces allocation: requestSipServer stores it as the server
     * address and never starts an allocation task.
     */
    private String fixedServerIp;
    private String serverIp;
    private String logDirName;
    /**
     * Wall-clock milliseconds of the last allocation request. A value of 0 means no request yet,
     * which marks the next request as the first and disables the one-second throttle.
     */
    private long lastAllocTime = 0;
    private LogLevel logLevel;
    private boolean strategyEnabled;
    private boolean proxyEnabled;
    private long connectTimeout;
    private long timeout;
    /**
     * Set by onDisaster and reported by isDisasterMode. Nothing here resets it to false after
     * construction.
     */
    private boolean disasterMode;
    private final int channelType = 1;

    /**
     * Collects channel settings. Only some fields have setters; log level, strategy and proxy
     * flags keep the constructor defaults unless build() overrides them.
     */
    public static class SipChannelBuilder {
        private Context context;
        private String appId;
        private String logDirName;
        private String serverUrl;
        private String serverIp;
        private String fixedServerIp;
        private String deviceId;
        private LogLevel logLevel;
        private boolean strategyEnabled;
        private boolean proxyEnabled;
        private long connectTimeout;
        private long timeout;

        public SipChannelBuilder(Context context) {
            // Keeps the application context so the channel does not hold on to the caller's own
            // context.
            this.context = context.getApplicationContext();
            appId = "testAppID";
            logDirName = "";
            logLevel = LogLevel.DEBUG;
            proxyEnabled = false;
            strategyEnabled = true;
            // Defaults are in milliseconds: 10 000 for the connect timeout and 30 000 for the
            // response timeout.
            connectTimeout = 10 * 1000;
            timeout = 30 * 1000;
        }

        public SipChannelBuilder setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public SipChannelBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public SipChannelImpl build() {
            // One specific appId forces INFO logging, turns the strategy off and resets both
            // timeouts to their defaults. This discards any values set through setConnectTimeout
            // or setResponseTimeout.
            if (TextUtils.equals(appId, "YOUR_APP_ID_2")) {
                logLevel = LogLevel.INFO;
                strategyEnabled = false;
                connectTimeout = 10 * 1000;
                timeout = 30 * 1000;
            }
            return new SipChannelImpl(this);
        }

        public SipChannelBuilder setResponseTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public SipChannelBuilder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public SipChannelBuilder setServerIp(String serverIp) {
            this.serverIp = serverIp;
            return this;
        }

        public SipChannelBuilder setFixedServerIp(String fixedServerIp) {
            this.fixedServerIp = fixedServerIp;
            return this;
        }

        public SipChannelBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public SipChannelBuilder setLogDirName(String logDirName) {
            this.logDirName = logDirName;
            return this;
        }
    }

    /**
     * Copies the builder settings, routing the server URL and both hosts through ServerOverride.
     * It then registers for disaster notices and starts the first server allocation before the
     * account manager starts.
     */
    private SipChannelImpl(SipChannelBuilder builder) {
        super(builder.context);
        appId = builder.appId;
        serverUrl = ServerOverride.url(builder.serverUrl);
        serverIp = builder.serverIp;
        fixedServerIp = ServerOverride.host(builder.fixedServerIp);
        deviceId = builder.deviceId;
        logDirName = builder.logDirName;
        logLevel = builder.logLevel;
        strategyEnabled = builder.strategyEnabled;
        proxyEnabled = builder.proxyEnabled;
        connectTimeout = builder.connectTimeout;
        timeout = builder.timeout;
        registrationListener = null;
        disasterMode = false;
        // With no explicit serverIp, the host is chosen by appId: one appId gets its own default,
        // and every other value shares a second one. The override hook applies to either.
        if (TextUtils.isEmpty(serverIp)) {
            if ("YOUR_APP_ID_1".equalsIgnoreCase(appId)) {
                serverIp = "203.0.113.8";
            } else {
                serverIp = "203.0.113.13";
            }
        }
        serverIp = ServerOverride.host(serverIp);
        // Registered under the SIP key so the disaster manager can call onDisaster on this
        // channel.
        DisasterStatusManager.getInstance().registerListener("SIP", this);
        // clear is false here, but lastAllocTime is still 0. The throttle therefore cannot skip
        // this request, and the task is flagged as the first request.
        requestSipServer(false);
        AccountManager.getInstance().setAppId(appId);
        AccountManager.getInstance().start();
    }

    /**
     * Builds the stack and wires its callbacks. The steps run in order so that all existing
     * handlers are removed before the new ones are added.
     */
    @Override
    public void initialize() {
        // init sipServerUrl
        if (TextUtils.isEmpty(fixedServerIp) && !TextUtils.isEmpty(serverIp)) {
            // Seeds the stored server address with serverIp only when no fixed host is configured
            // and nothing was stored before. An address already saved there is kept.
            String sipServerUrl = PreferenceUtils.getString(context, "sipServerUrl", null);
            if (TextUtils.isEmpty(sipServerUrl)) {
                Logger2.info("Sip", CLASS_NAME, "Hydra SIP SDK Info : " + VersionInfo.getFullVersion());
                PreferenceUtils.setString(context, "sipServerUrl", serverIp);
            }
        }
        // dump sdk info
        Logger2.info("Sip", CLASS_NAME, "Hydra SIP SDK Info : " + VersionInfo.getFullVersion());
        // init SipStack
        sipManager = SIPManager.getInstance(context);
        // connectTimeout becomes the stack's minimum heartbeat interval and the response timeout
        // becomes its maximum; proxyEnabled then selects TCP.
        sipManager.setMinHeartbeatInterval(connectTimeout);
        sipManager.setMaxHeartbeatInterval(timeout);
        sipManager.setTcpEnabled(proxyEnabled);
        // 默认开启策略
        if (!strategyEnabled) {
            // The stack is told about the strategy only when it is off, along with the current
            // time. When the strategy is enabled, the stack's own setting is left alone.
            sipManager.setStrategyEnabled(strategyEnabled, System.currentTimeMillis());
        }
        // step1. off all event
        sipManager.off();

        // step2. on message event
        sipManager.on("sip_message", new EventEmitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args.length > 1) {
                    String from = (String) args[0];
                    String to = (String) args[1];
                    String msg = (String) args[2];
                    boolean serverConnected = (boolean) args[3];
                    if(TextUtils.isEmpty(msg)){
                        return;
                    }
                    // Routing follows parseMessageType: group chat, http-over-udp and general
                    // messages each get a handler. Everything else, including text that is not
                    // JSON, goes to handleOtherMessage.
                    MessageType mt = parseMessageType(msg);
                    switch (mt) {
                        case MSG_GROUP_CHAT:
                            handleGroupChat(from, to, msg, serverConnected);
                            break;
                        case MSG_HTTP_OVER_UDP:
                            // A presence listener takes precedence: it receives the raw
                            // http-over-udp text, and local decoding is skipped.
                            if (presenceListener != null) {
                                presenceListener.onPresenceOffline(msg);
                            } else {
                                // 本地解析消息
                                handleHttpOverUdp(from, msg);
                            }
                            break;
                        case MSG_GENERAL: {
                            handleGeneralMessage(from, to, msg);
                            break;
                        }
                        case MSG_OTHERS:
                        default: {
                            // 未匹配的消息透传到呼叫监听
                            handleOtherMessage(from, to, msg, serverConnected);
                            break;
                        }
                    }
                }
            }
        });

        // step3. on acknowledge event
        sipManager.on("sip_message_ack", new EventEmitter.Listener() {

            @Override
            public void call(Object... args) {
                // Acknowledgements with exactly one argument carry a result string that goes to
                // the presence listener. Calls with any other argument count are dropped.
                if (args.length == 1) {
                    String retJson = (String) args[0];
                    if (presenceListener != null) {
                        presenceListener.onPresenceOnline(retJson);
                    }
                }
            }
        });

        // step4. on sip event
        sipManager.on("sip_event", new EventEmitter.Listener() {
            @Override
            public void call(Object... args) {
                // args holds the integer event code followed by two strings. These are forwarded
                // as they are or wrapped by buildEventJson.
                int sipEvent = (Integer) args[0];
                String arg1 = (String) args[1];
                String arg2 = (String) args[2];
                // When no listener of any kind is set, the event is ignored entirely, including
                // the registration result reported to SipProtocolTester.
                if (callListener != null || messageListener != null
                        || registrationListener != null) {
                    // Codes map to callbacks: 0, 1 and 2 are audio, video and screen-share
                    // invites, and 24 is a projection invite. Codes 4 and 5 start audio and video
                    // calls. Codes without a case reach default and are ignored.
                    switch (sipEvent) {
                        case 4: {
                            if (callListener != null) {
                                callListener.onCallStarted(arg1, arg2, SipCallType.TYPE_AUDIO_CALL);
                            }
                            break;
                        }
                        case 5: {
                            if (callListener != null) {
                                callListener.onCallStarted(arg1, arg2, SipCallType.TYPE_VIDEO_CALL);
                            }
                            break;
                        }
                        case 2: {
                            if (callListener != null) {
                                callListener.onCallInvite(arg1, arg2, SipCallType.TYPE_SHARE_SCREEN);
                            }
                            break;
                        }
                        case 15: {
                            if (callListener != null) {
                                callListener.onCallRinging(arg1, arg2);
                            }
                            break;
                        }
                        case 0: {
                            // 发送音频主叫邀请
                            if(callListener != null) {
                                callListener.onCallInvite(arg1, arg2, SipCallType.TYPE_AUDIO_CALL);
                            }
                            break;
                        }
                        case 1: {
                            // 发送视频主叫邀请
                            if(callListener != null) {
                                callListener.onCallInvite(arg1, arg2, SipCallType.TYPE_VIDEO_CALL);
                            }
                            break;
                        }
                        case 6: {
                            if(callListener != null) {
                                callListener.onCallConnected(arg1, arg2);
                            }
                            break;
                        }
                        case 3: {
                            if(callListener != null) {
                                callListener.onCallHeld(arg1, arg2);
                            }
                            break;
                        }
                        case 7: {
                            if(callListener != null) {
                                callListener.onCallResumed(arg1, arg2);
                            }
                            break;
                        }
                        case 8: {
                            if(callListener != null) {
                                callListener.onCallEnded(arg1, arg2);
                            }
                            break;
                        }
                        case 9: {
                            if(callListener != null) {
                                callListener.onCallRejected(arg1, arg2);
                            }
                            break;
                        }
                        // Registration outcome: 13 means success and 14 means failure. Each result
                        // is reported to the protocol tester and to every listener that is
                        // present.
                        case 13:
                        case 14: {
                            // 注册结果回调
                            if (sipEvent == 13) {
                                // SIP注册成功
                                SipProtocolTester.getInstance().onRegisterResult(true);
                                if (messageListener != null) {
                                    messageListener.onMessageReceived(buildEventJson(arg1, arg2));
                                }
                                if (callListener != null) {
                                    callListener.onEvent(SipEventType.COMMON_EVENT_REG_SUCCESS,
                                            buildEventJson(arg1, arg2));
                                }
                                if (registrationListener != null) {
                                    registrationListener.onRegistered();
                                    // The registration listener is one-shot. It is cleared after
                                    // its first result, so a later register call does not notify
                                    // it again.
                                    registrationListener = null;
                                }
                            } else {
                                // SIP注册失败
                                SipProtocolTester.getInstance().onRegisterResult(false);
                                if (messageListener != null) {
                                    messageListener.onMessageFailed(buildEventJson(arg1, arg2));
                                }
                                if (callListener != null) {
                                    callListener.onEvent(SipEventType.COMMON_EVENT_REG_FAILURE,
                                            buildEventJson(arg1, arg2));
                                }
                                if (registrationListener != null) {
                                    String failReason = "unknown";
                                    // Only the string 403 in arg1 maps to an auth-failure reason;
                                    // any other value reports unknown.
                                    if ("403".equals(arg1)) {
                                        failReason = "auth failed";
                                    }
                                    registrationListener.onRegistrationFailed(failReason);
                                    registrationListener = null;
                                }
                            }
                            break;
                        }
                        case 11: {
                            if (callListener != null) {
                                callListener.onCallTimeout(arg1, arg2);
                            }
                            break;
                        }
                        case 16: {
                            if (callListener != null) {
                                callListener.onEvent(SipEventType.COMMON_EVENT_REMOTE_HANDLE,
                                        buildEventJson(arg1, arg2));
                            }
                            break;
                        }
                        case 17: {
                            // 请求横屏
                            if (callListener != null) {
                                callListener.onEvent(SipEventType.COMMON_EVENT_REQUEST_LANDSCAPE,
                                        buildEventJson(arg1, arg2));
                            }
                            break;
                        }
                        case 19: {
                            if (callListener != null) {
                                callListener.onEvent(SipEventType.COMMON_EVENT_REQUEST_FAILURE,
                                        buildEventJson(arg1, arg2));
                            }
                            break;
                        }
                        case 20: {
                            if (callListener != null) {
                                callListener.onEvent(SipEventType.COMMON_EVENT_SERVER_EVENT,
                                        buildEventJson(arg1, arg2));
                            }
                            break;
                        }
                        case 21: {
                            // 会中邀请
                            if (callListener != null) {
                                callListener.onEvent(
                                        SipEventType.COMMON_EVENT_IN_CALL_INVITE,
                                        buildEventJson(arg1, arg2));
                            }
                            break;
                        }
                        case 24: {
                            if (callListener != null) {
                                callListener.onCallInvite(arg1, arg2,
                                        SipCallType.TYPE_PROJECTION);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        });

        // step5. enableFileLogging
        enableFileLogging();
    }

    private static final String CLASS_NAME = "SipChannelImpl";

    /**
     * 处理通用消息，取出消息体转给消息监听
     */
    private void handleGeneralMessage(String fromId, String toId, String text) {
        // Only the b field is forwarded. Text that is not JSON, or that has an empty b, produces
        // no callback. Example: {"t":"m","b":"hi"} from A to B calls onMessageSent(A, B, "hi").
        try {
            JSONObject json = new JSONObject(text);
            String body = json.optString("b");
            if (!TextUtils.isEmpty(body)) {
                // 收到消息后直接透传到监听器
                if (messageListener != null) {
                    messageListener.onMessageSent(fromId, toId, body);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleOtherMessage(String fromId, String toId, String text,
                                    boolean serverConnected) {
        // Unclassified messages go to callListener.onCallAnswered with the raw text. Without a
        // call listener they are dropped.
        if (callListener != null) {
            callListener.onCallAnswered(fromId, toId, text);
        }
    }

    /**
     * Checks t before type, so a JSON object whose t equals m is general even if it also has a
     * type field. Example: {"type":"groupChat"} gives MSG_GROUP_CHAT, while {"type":"x"} or
     * non-JSON text gives MSG_OTHERS.
     */
    private MessageType parseMessageType(String text) {
        MessageType chatMsgType = MessageType.MSG_OTHERS;
        try {
            JSONObject json = new JSONObject(text);
            // 匹配通用消息
            if (json.has("t") &&
                    TextUtils.equals("m", json.optString("t"))) {
                chatMsgType = MessageType.MSG_GENERAL;

            }
            // 匹配群聊或http over udp消息
            else if (json.has("type")) {
                String id = json.optString("type");
                switch (id) {
                    case "groupChat":
                        chatMsgType = MessageType.MSG_GROUP_CHAT;
                        break;
                    case "http_over_udp":
                        chatMsgType = MessageType.MSG_HTTP_OVER_UDP;
                        break;
                    default:
                        chatMsgType = MessageType.MSG_OTHERS;
                        break;
                }
            }
        } catch (JSONException e) {
        }

        Logger2.debug("Sip", CLASS_NAME,
                "parse sip message type " + chatMsgType);
        return chatMsgType;
    }

    private void handleGroupChat(String fromId, String toId, String text, boolean serverConnected) {
        try {
            // Group chat from the fixed server sender id, compared case-insensitively, goes to the
            // protocol tester. Text from any other sender goes to callListener.onCallFailed.
            if ("sipServer00000000".equalsIgnoreCase(fromId)) {
                SipProtocolTester.getInstance().onMessage(fromId, text);
            } else {
                if (callListener != null) {
                    callListener.onCallFailed(fromId, toId, text);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableFileLogging() {
        // File logging under <external storage>/<logDirName>/sip_log starts only when a log
        // directory name was given.
        if (!TextUtils.isEmpty(logDirName)) {
            Logger2.uploadOnWifi(context, StoragePaths.externalStorageDir
                    + File.separator + logDirName + File.separator + "sip_log", true);
        }
    }

    /**
     * Handles two request kinds, compared case-insensitively. Responses are wrapped in SipCallInfo
     * for onCallStateChanged; server pushes are decrypted and checked before onCallError. Unknown
     * requests and any exception produce no callback.
     */
    private void handleHttpOverUdp(String fromId, String text) {
        try {
            JSONObject json = new JSONObject(text);
            String request = json.optString("request");
            if (!TextUtils.isEmpty(request)) {
                if ("udp2http_response".equalsIgnoreCase(request)) {
                    // udp2http_response消息
                    String id = json.optString("id");
                    String message = json.optString("message");
                    SipCallInfo sipCallInfo = new SipCallInfo(id, message);
                    if (callStateListener != null) {
                        Logger2.debug("Sip", CLASS_NAME,
                                "receive a sip http msg resp: " + json.toString());
                        callStateListener.onCallStateChanged(sipCallInfo);
                    }
                } else if ("http2udp_req_from_server".equalsIgnoreCase(request)) {
                    // http2udp_req_from_server
                    String retUserId = json.optString("userId");
                    // Server pushes addressed to a different or missing userId are dropped; the
                    // comparison ignores case.
                    if (TextUtils.isEmpty(retUserId) || !retUserId.equalsIgnoreCase(userId)) {
                        return;
                    }
                    String sign = json.optString("sign");
                    String message = json.optString("message");
                    // The AES key is the short MD5 hex of the account secret and must be exactly
                    // 16 characters. It is lowercased before use.
                    String key = Md5Utils.md5ShortHex(secretKey);
                    if (TextUtils.isEmpty(key) || key.length() != 16) {
                        return;
                    }
                    key = key.toLowerCase();
                    String realMsg = AesDecryptor.getInstance().decrypt(message, "UTF-8", key);
                    // The decrypted text is accepted only if its MD5 hex matches sign, ignoring
                    // case. A missing sign drops the message.
                    if (!TextUtils.isEmpty(sign) && sign.equalsIgnoreCase(Md5Utils.md5Hex(realMsg))) {
                        if (callStateListener != null) {
                            Logger2.debug("Sip", CLASS_NAME, "receive a sip http msg: " + realMsg);
                            callStateListener.onCallError(realMsg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized so that concurrent callers read and update lastAllocTime one at a time.
     */
    private synchronized void requestSipServer(boolean clear) {
        if (!TextUtils.isEmpty(fixedServerIp)) {
            Logger2.debug("Sip", CLASS_NAME,
                    String.format("Ignore sipServerAlloc task, fixed sip server ip %s is set.", fixedServerIp));
            PreferenceUtils.setString(context, "sipServerUrl", fixedServerIp);
            return;
        }
        // 限制每秒请求一次，避免多次请求
        long currentTime = System.currentTimeMillis();
        // Throttle example: with the last request at 1000 ms and clear=false, a call at 1500 ms is
        // skipped because 500 < 1000, while a call at 2000 ms proceeds. With clear=true the
        // throttle is bypassed.
        if (!clear && lastAllocTime != 0 && (currentTime - lastAllocTime) < 1000) {
            Logger2.debug("Sip", CLASS_NAME, "Ignore sipServerAlloc between 1 sec.");
            return;
        }
        // 是否为首次请求
        boolean firstRequest = (lastAllocTime == 0);
        // firstRequest comes from the old value, so it has to be read before this assignment
        // overwrites it.
        lastAllocTime = currentTime;
        SipServerAllocTask task = new SipServerAllocTask(context, this, firstRequest);
        // The task runs on the shared thread pool with serverUrl as its argument. It receives this
        // channel as well as the context.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUrl);
    }

    /**
     * 构造事件参数
     * @param param1 第一个参数
     * @param param2 第二个参数
     * @return Json格式事件
     */
    private String buildEventJson(String param1, String param2) {
        // Example: ("403", "x") gives {"arg1":"403","arg2":"x"}. A null argument leaves that key
        // out, and a JSON error yields an empty string.
        try {
            JSONObject object = new JSONObject();
            object.put("arg1", param1);
            object.put("arg2", param2);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }


    @Override
    public void onDisaster() {
        Logger2.warn("Sip", CLASS_NAME, "Disaster : switch sip env.");
        disasterMode = true;
        // Sets disasterMode before the server request, because isDisasterMode returns this flag.
        useServerUrl("http://dispatch.example/SipIpServer/getIp");
    }

    @Override
    public void setAccount(SipAccount account) {
        // A null or invalid account throws before any state changes, so the stored session values
        // stay as they were.
        if (account == null || !account.isValid()) {
            throw new RuntimeException("Invalid sip account");
        }
        // set hydra session
        HydraSessionStore.setHydraUid(context, account.getUid());
        HydraSessionStore.setHydraToken(context, account.getToken());
        HydraSessionStore.setSipServerToken(context, account.getSecret());

        // The fields mirror the account, and getAccount rebuilds a SipAccount from them. An empty
        // nickname falls back to the uid.
        userId = account.getUid();
        nickname = TextUtils.isEmpty(account.getNickname()) ? account.getUid()
                : account.getNickname();
        token = account.getToken();
        deviceId = account.getDeviceId();
        expireTime = account.getExpireTime();
        secretKey = account.getSecret();

        AccountManager.getInstance().setAccount(account);

        // Creates the file logger on the first login only. Later logins reuse it, including the
        // first user's file name.
        SipLogger.getInstance(userId, logDirName, appId, logLevel);
        Logger2.info("Sip", CLASS_NAME, "login: " + account.getUid());
        // Without a stack (before initialize() or after release()), credentials are only stored
        // and no registration happens.
        if (sipManager != null) {
            sipManager.setUsername(userId);
            sipManager.setAuthName(nickname);
            sipManager.setPassword(token);
            sipManager.setDeviceId(deviceId);
            sipManager.setExpireTime(expireTime);
            sipManager.setRealm(secretKey);
            // Starts the stack only if it is not running, then registers. The result arrives later
            // as event 13 or 14.
            if (!sipManager.isRunning()) {
                sipManager.startStack();
            }
            sipManager.register();
            // The protocol tester may ask to switch to TCP. The request is ignored when
            // NetworkUtils reports connection type 0, which the log message treats as no network.
            SipProtocolTester.getInstance().start(new FallbackListener() {
                @Override
                public void switchToTcp() {
                    int networkType = NetworkUtils.getConnectionType(context);
                    if (networkType == 0) {
                        Logger2.warn("Sip", CLASS_NAME, "don't switch sip protocol: no network");
                    } else {
                        if (sipManager != null) {
                            sipManager.switchProtocol(true);
                        }
                    }
                }
            }, sipManager);
        }
    }

    @Override
    public void setCallState(SipCallState callState) {
        // Idle and calling send strategy commands 600 and 601 to the stack; other states do
        // nothing.
        switch (callState) {
            case TYPE_IDLE:
                if(sipManager != null) {
                    sipManager.handleStrategyCommand(600);
                }
                break;
            case TYPE_CALLING:
                if(sipManager != null) {
                    sipManager.handleStrategyCommand(601);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setGroupChatCallId(String uid) {
        if (sipManager != null) {
            sipManager.setGroupChatCallId(uid);
        }
    }

    @Override
    public boolean inviteCall(String idList, String toId, boolean isServerCall,
                             String reqId, String content) {
        // Returns false without a stack; otherwise it returns the stack's result.
        return sipManager != null && sipManager.inviteCall(idList, toId, isServerCall, reqId, content);
    }

    @Override
    public boolean answerCall(boolean receivedAck, String content) {
        return sipManager != null && sipManager.answerCall(receivedAck, content);
    }

    @Override
    public void setGroupChatAsid(String uid) {
        if(sipManager != null) {
            sipManager.setGroupChatAsid(uid);
        }
    }

    @Override
    public boolean sendMessage(String idList, String to, boolean serverCall,
                                  String sUUID, String content) {
        if(sipManager !=  null) {
            // The trailing options argument is null. The log line records the ids, the server flag
            // and the recipient, but not the content.
            boolean ret = sipManager.sendMessageWithOptions(idList, to, serverCall, sUUID, content, null);
            Logger2.debug("Sip", CLASS_NAME, "send sipMessage[" + idList + "][" + serverCall + "] : " + to);
            return ret;
        }
        return false;
    }

    @Override
    public void release() {
        // Stops the tester first, then stops the stack and removes its handlers. The null
        // reference turns later stack calls into no-ops until initialize() builds a new stack.
        SipProtocolTester.getInstance().stop();
        // release sip stack
        if(sipManager != null) {
            sipManager.stopStack();
            sipManager.off();
            sipManager = null;
        }

    }

    public void useServerUrl(String serverUrl) {
        // The dispatch address passes through the override hook. clear=true then forces allocation
        // even within a second of the last request.
        this.serverUrl = ServerOverride.url("http://dispatch.example/SipIpServer/getIp");
        requestSipServer(true);
    }

    @Override
    public boolean isDisasterMode() {
        return disasterMode;
    }

    @Override
    public void reconnect() {
        // Needs a logged-in userId and a live stack. Registration reuses the credentials already
        // set on the stack.
        if (!TextUtils.isEmpty(userId) && sipManager != null) {
            Logger2.info("Sip", CLASS_NAME, "relogin: " + userId);
            if (!sipManager.isRunning()) {
                sipManager.startStack();
            }
            sipManager.register();
        }
    }

    @Override
    public void logout() {
        Logger2.info("Sip", CLASS_NAME, "logout");
        SipProtocolTester.getInstance().stop();
        if (sipManager != null) {
            // Blanks the stack credentials before unregistering. The account fields and session
            // values are kept, so getAccount still returns them.
            sipManager.setUsername("");
            sipManager.setAuthName("");
            sipManager.setPassword("");
            sipManager.setDeviceId("");
            sipManager.unregister();
        }
    }

    @Override
    public SipAccount getAccount() {
        // Builds a new object from the fields on each call. Before setAccount, the strings are
        // null and expireTime is 0.
        SipAccount account = new SipAccount();
        account.setUid(userId);
        account.setNickname(nickname);
        account.setToken(token);
        account.setExpireTime(expireTime);
        account.setSecret(secretKey);
        account.setDeviceId(deviceId);
        return account;
    }

    @Override
    public String getStackInfo() {
        // Without a stack, a fixed placeholder is returned; otherwise the stack's platform and
        // version are combined.
        String sessionId = "Unknow";
        if(sipManager != null) {
            sessionId = "Platform-" + sipManager.getPlatform() + ", Version-" + sipManager.getVersion();
        }
        return sessionId;
    }

    @Override
    public boolean rejectCall() {
        return sipManager != null && sipManager.rejectCall();
    }

    @Override
    public boolean cancelCall() {
        return sipManager != null && sipManager.cancelCall();
    }

    @Override
    public boolean hangup() {
        return sipManager != null && sipManager.hangup();
    }

    @Override
    public String getCallAsid() {
        return sipManager != null ? sipManager.getCallAsid() : "";
    }

    @Override
    public void destroy() {
        // Clears native status but, unlike release(), keeps the stack and its handlers.
        if (sipManager != null) {
            sipManager.clearAllStatus();
            Logger2.info("Sip", CLASS_NAME, "force clear sip native status.");
        }
    }
}
