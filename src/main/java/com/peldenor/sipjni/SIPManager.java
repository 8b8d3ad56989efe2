/*
 * Wraps a native SIP stack (SipJni) as a process-wide singleton. It runs the stack on its own
 * thread and re-registers from a heartbeat thread. Native callbacks arrive through onEvent,
 * onMessage and onMessageAnswered. These are turned into Handler messages, and SipEventHandler
 * emits them on a HandlerThread as "sip_event", "sip_message" or "sip_message_ack". Callers set
 * credentials first and then call startStack, which needs a non-empty username and password.
 * Call-control methods consult SipStatusManager for registration. Cancel, reject and hangup fall
 * back to a local UAS hangup when not registered.
 */
package com.peldenor.sipjni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.renvaza.core.event.EventEmitter;
import com.renvaza.core.log.Logger2;
import com.renvaza.sip.SipStatusManager;
import com.renvaza.common.DeviceIdentifier;
import com.renvaza.common.NetworkUtils;
import com.renvaza.common.PreferenceUtils;
import com.renvaza.common.ServerOverride;

public class SIPManager extends EventEmitter implements SipJni.SipNativeStackListener {

	private static final String TAG = "Sip";
	private static final String LOG_MODULE = "SIPManager";

	// network type reported by NetworkUtils.getConnectionType for wifi
	private static final int NETWORK_TYPE_WIFI = 1;

	/**
	 * Command codes accepted by handleStrategyCommand: the first turns the register strategy on,
	 * the second switches to the fixed 10 000 ms heartbeat.
	 */
	private static final int REGISTER_STRATEGY_ENABLED = 600;
	private static final int REGISTER_STRATEGY_DISABLED = 601;

	// message types handled by SipEventHandler
	private static final int UA_RECIEVE_AUDIO_CALL = 0;
	/**
	 * Codes run in sequence from 0 to 25 and are shared by onEvent, which sets them as
	 * Message.what, and SipEventHandler, which switches on them; they are also the first element
	 * of each emitted "sip_event" array, so renumbering changes what listeners receive.
	 */
	private static final int UA_RECIEVE_VIDEO_CALL = 1;
	private static final int UA_RECIEVE_SHARESCREEN_CALL = 2;
	private static final int UA_RECIEVE_CANCEL_CALL = 3;
	private static final int UA_RECIEVE_AUDIO_ANSWER = 4;
	private static final int UA_RECIEVE_VIDEO_ANSWER = 5;
	private static final int UA_RECIEVE_REJECT = 6;
	private static final int UA_RECIEVE_HANGUP = 7;
	private static final int UA_INVITE_PROCEED = 8;
	private static final int UA_ANSWER_ACK = 9;
	private static final int UA_SIP_MASSAGE = 10;
	private static final int UA_RECIEVE_BUSY = 11;
	private static final int UA_INIT_FALIED = 12;
	private static final int UA_REGIST_SUCCESS = 13;
	private static final int UA_REGIST_FALIED = 14;
	private static final int UA_RECIEVE_RINGING = 15;
	private static final int UA_HANDLE_REMOTE = 16;
	private static final int UA_REQUEST_LANDSCAPE = 17;
	private static final int UA_REGIST_STRATEGY_CHANGED = 18;
	private static final int UA_RECIEVE_CALL_FAILURE = 19;
	private static final int UA_RECIEVE_SERVER_EVENT = 20;
	private static final int UA_RECIEVE_DIN_CALL = 21;
	private static final int UA_NEGOTIATE_VCODEC = 22;
	private static final int MESSAGE_ACK = 23;
	private static final int UA_RECIEVE_PROJECTION_CALL = 24;
	/**
	 * Marker for native event types onEvent does not recognise; messages with this code are never
	 * sent to the handler.
	 */
	private static final int UA_DEFAULT = 25;

	static {
		// A failed native library load is swallowed; the heartbeat methods below have Java bodies.
		try {
			 System.loadLibrary("heartbeat");
			 System.loadLibrary("HeartbeatStrategy");
		} catch (Throwable e) {
		}
	}

	/**
	 * Lazily created by getInstance; only the context passed on the first call is kept.
	 */
	private static SIPManager instance;
	
	@SuppressWarnings("static-access")
	public static int isBusy() {
		// Returns an int rather than a boolean: 1 for BUSY or GROUPBUSY, 0 for every other status.
		switch (SipStatusManager.getInstance().getStatus()) {
		case BUSY:
		case GROUPBUSY:
			return 1;
		}
		return 0;
	}
	
	

	/**
	 * Created and replaced by SipStackThread and set to null by its shutdown; every wrapper method
	 * below null-checks it, because it is absent before startStack's thread runs and after
	 * stopStack.
	 */
	private SipJni sipJni;

	private HandlerThread stackThread;
	/**
	 * Handler on stackThread's looper; native callbacks are dropped while it is null, that is
	 * before the first startStack.
	 */
	private SipEventHandler eventHandler;

	private String username;
	private String password;
	private String authName;
	private String deviceId;
	private String realm;
	private String sipServerIp;
	private long expireTime;
	private boolean tcpEnabled = false;

	/**
	 * Both thread references are volatile because stopStack may run on a different thread from the
	 * one that started them.
	 */
	private volatile HeartBeatThread heartBeatThread;
	private volatile SipStackThread sipStackThread;
	private volatile boolean running = false;
	private volatile boolean fixedHeartbeat = false;

	/**
	 * Recipient of the last inviteCall, reused by cancelCall to name the call being cancelled.
	 */
	private String peerId;
	private String platformName;
	private String sipVersion;

	private Context context;
	private int networkType;

	public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Forwards only when the network type held in networkType is 1 or 2; the SSID is
			// looked up only for type 1 and is left empty otherwise.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean wifi = false;
				String ssid = "";
				if (networkType == NETWORK_TYPE_WIFI) {
					wifi = true;
					ssid = NetworkUtils.getWifiSsid(SIPManager.this.context);
				}
				Logger2.debug(TAG, LOG_MODULE, "NetType: " + networkType + ", ssid: " + ssid);
				if (networkType == NETWORK_TYPE_WIFI || networkType == 2) {
					// onNetworkTypeChanged has an empty body in this class, so this call currently
					// only produces the debug log above.
					onNetworkTypeChanged(wifi, ssid);
				}
			}
		}
	};

	/**
	 * Passed to setHeartbeatIntervalBounds when the heartbeat thread starts; if neither setter was
	 * called both are 0, the bounds are rejected and the 10 000 ms default floor stays.
	 */
	private long minHeartbeatInterval;
	private long maxHeartbeatInterval;
	private String lastEventArg;

	/**
	 * <li>0 for udp</li>
	 * <li>1 for tcp</li>
	 */
	private int protocol = 0x00;


	/**
	 * Chooses the fixed 10 000 ms interval once handleStrategyCommand has disabled the strategy;
	 * otherwise uses the current floor.
	 */
	public long getHeartbeatInterval() {
		if (fixedHeartbeat) {
			return 10000L;
		}
		return getOptimalHeartbeatInterval();
	}
	// The heartbeat strategy's native libraries cannot be had: these Java bodies keep the interval
	// at the lower bound set by setHeartbeatIntervalBounds, and ignore the strategy's inputs.
	private volatile long heartbeatFloor = 10000L;

	public long getOptimalHeartbeatInterval() {
		return heartbeatFloor;
	}
	/**
	 * Rejects a non-positive floor or a floor above the ceiling and returns false without changing
	 * anything. For example, (5000, 60000) sets the floor to 5000, while (0, 0) leaves it at
	 * 10000. The ceiling is only checked, never stored.
	 */
	public boolean setHeartbeatIntervalBounds(long floor, long ceiling) {
		if (floor <= 0 || floor > ceiling) {
			return false;
		}
		heartbeatFloor = floor;
		return true;
	}
	public void setStrategyEnabled(boolean enabled, long currentMills) {
	}
	public void onNetworkTypeChanged(boolean wifiState, String wifiSsId) {
	}
	public void onRegisterFeedback(long currentMills, boolean wifiState, String wifiSsId, boolean registerStatueAbnormal) {
	}
	public void init(long startedMills, boolean isWifi) {
	}

	/**
	 * Reads the network type once and registers the connectivity receiver on the application
	 * context. That way the receiver does not hold a shorter-lived context, and stopStack
	 * unregisters it from the same context.
	 */
	private SIPManager(Context context) {
		Logger2.info(TAG, LOG_MODULE, "SIPManager");
		this.context = context;
		this.networkType = NetworkUtils.getConnectionType(this.context);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.getApplicationContext().registerReceiver(connectivityReceiver, filter);
	}										

	public static SIPManager getInstance(Context context) {
		if (null == instance) {
			instance = new SIPManager(context);
		}
		return instance;
	}

	public void setDefaultActionEnabled(boolean flag) {
		if (sipJni != null) {
			sipJni.defaultActionEnable(flag);
		}
	}

	public boolean clearAllStatus() {
		if (sipJni != null) {
			return sipJni.clearAllSipStatus();
		}
		return false;
	}

	/**
	 * Used when the stack is not registered. A UAS hangup is sent anyway so the native call state
	 * returns to idle; the method returns true whenever a stack exists.
	 */
	private boolean hangupToIdle() {
		if (sipJni != null) {
			Logger2.warn(TAG, LOG_MODULE, "Sip not register, do fack hungup to clear sip status to IDLE.");
			sipJni.sipUASCallHangup();
			return true;
		}
		Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to do sip cancel call!");
		return false;
	}

	public boolean cancelCall() {
		// Without registration there is no remote call to cancel, so only the local state is
		// reset.
		if (!isRegistered()) {
			return hangupToIdle();
		}

		if (sipJni != null) {
			// Cancels the call to the peer recorded by the most recent inviteCall.
			sipJni.sipUACCallCancel(peerId);
			return true;
		}
		Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to do sip cancel call!");
		return false;
	}

	/**
	 * Returns an empty string when no stack is running.
	 */
	public String getCallAsid() {
		if (sipJni != null) {
			return sipJni.getCallASID();
		}
		return "";
	}

	/**
	 * Returns the cached name whenever it is not the empty string; SipStackThread fills this cache
	 * when the stack starts. The native stack is asked only if the cached value is "" and a stack
	 * exists.
	 */
	public String getPlatform() {
		if (!"".equals(platformName)) {
			return platformName;
		} else if (sipJni != null) {
			platformName = sipJni.sipPlatform();
			return platformName;
		}
		Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to get sipPlatform!");
		return "Unknow";
	}

	public String getVersion() {
		if (!"".equals(platformName)) {
			return sipVersion;
		} else if (sipJni != null) {
			sipVersion = sipJni.sipVersion();
			return sipVersion;
		}
		Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to get sipVersion!");
		return "Unknow";
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAuthName(String authName) {
		this.authName = authName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDeviceId(String deviceId) {
		// An empty or null id is replaced by a generated device UUID, so deviceId is never empty
		// after this call.
		this.deviceId = TextUtils.isEmpty(deviceId) ? DeviceIdentifier
				.generateDeviceUuid(context) : deviceId;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public void setTcpEnabled(boolean tcpEnabled) {
		this.tcpEnabled = tcpEnabled;
		// Only switches protocol to TCP; passing false leaves protocol at its current value. The
		// value reaches the stack through the delayed setProtocol in SipStackThread.run.
		if (this.tcpEnabled) {
			this.protocol = 0x01;
		}
	}

	public void setMaxHeartbeatInterval(long maxHeartbeatInterval) {
		this.maxHeartbeatInterval = maxHeartbeatInterval;
	}

	public void setMinHeartbeatInterval(long minHeartbeatInterval) {
		this.minHeartbeatInterval = minHeartbeatInterval;
	}

	public void unregister() {
		Logger2.debug(TAG, LOG_MODULE, "sip unregister : username = " + username);
		if (sipJni != null) {
			sipJni.sipUnRegister();
		} else {
			Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to do sip unRegister!");
		}
	}

	/**
	 * Re-entry point for both the initial registration (posted 500 ms after stack start) and every
	 * heartbeat re-registration. It runs on the event handler thread in both cases.
	 */
	public void register() {
		Logger2.info(TAG, LOG_MODULE, "sip register: username = " + username);
		// Returns silently without a stack or a username. Heartbeat posts made before credentials
		// exist therefore do nothing.
		if (sipJni == null) {
			return;
		}
		if (TextUtils.isEmpty(username)) {
			return;
		}
		// The GROUPBUSY flag is passed to the native register so an ongoing group call state is
		// kept across re-registration.
		boolean groupbusy = SipStatusManager.getInstance().getStatus() == SipStatusManager.SipStatus.GROUPBUSY;
		// The server address is re-read from preferences on every register. A change to
		// "sipServerUrl" takes effect on the next heartbeat without restarting the stack; when it
		// is unset the built-in default is routed through ServerOverride.
		this.sipServerIp = PreferenceUtils.getString(context, "sipServerUrl", null);
		if (!TextUtils.isEmpty(this.sipServerIp)) {
			Logger2.debug(TAG, LOG_MODULE, "sip register: sipServerIP = " + this.sipServerIp);
		}else{
			this.sipServerIp = ServerOverride.host("203.0.113.13");
			Logger2.warn(TAG, LOG_MODULE, "sip register: sipServerIP is null, use default: "+this.sipServerIp);
		}
		sipJni.sipRegister(sipServerIp, username, authName, password, realm, deviceId, expireTime, groupbusy);
	}

	/**
	 * Tears down in order: native stack first, then the heartbeat, then the handler thread. The
	 * heartbeat's cancel only clears a flag, so that thread exits after its current sleep of up to
	 * 10 s.
	 */
	public void stopStack() {
		if (sipStackThread != null) {
			sipStackThread.shutdown();
			sipStackThread = null;
		}
		if (heartBeatThread != null) {
			heartBeatThread.cancel();
			heartBeatThread = null;
		}
		if (stackThread != null) {
			stackThread.quit();
		}
		try {
			if (connectivityReceiver != null) {
				// the receiver was registered on the application context
				context.getApplicationContext().unregisterReceiver(connectivityReceiver);
			}
		} catch (IllegalArgumentException e) {

		}
		// Set last, after every resource has been released, so isRunning turns false only once the
		// teardown is complete.
		running = false;
	}

	public void startStack() {
		// Both credentials must be non-empty. Otherwise no thread is created and running stays
		// false.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Logger2.error(TAG, LOG_MODULE, "Can't start sipStack: invalid username or password set!");
			return;
		}
		// The handler thread is started before the other two threads. Both need eventHandler:
		// SipStackThread posts the first register to it, and HeartBeatThread posts
		// re-registrations to it.
		stackThread = new HandlerThread("SipStackEventHandlerThread");
		stackThread.start();
		eventHandler = new SipEventHandler(this, stackThread.getLooper());

		sipStackThread = new SipStackThread(this);
		sipStackThread.start();

		heartBeatThread = new HeartBeatThread(eventHandler);
		heartBeatThread.start();

		running = true;
	}
	public boolean setGroupChatCallId(String priChatCallId) {
		if (sipJni != null) {
			return sipJni.setGroupChatCallId(priChatCallId);
		} else {
			return false;
		}
	}

	public boolean setGroupChatAsid(String priChatSId) {
		if (sipJni != null) {
			return sipJni.setGroupChatASID(priChatSId);
		} else {
			return false;
		}
	}

	public void switchProtocol(boolean toTcp) {
		// Acts only when the requested protocol differs from tcpEnabled. The new value is pushed
		// to a running stack at once; tcpEnabled itself is not changed.
		if (this.tcpEnabled != toTcp) {
			Logger2.debug(TAG, LOG_MODULE, "switch sip protocol from " + (toTcp ? "TCP" : "UDP") + " to " + (toTcp ? "UDP" : "TCP"));
			this.protocol = toTcp ? 0x01 : 0x00; 
			if (sipJni != null) {
				sipJni.setProtocol(this.protocol);
			}
		}
	}

	public boolean sendMessage(String recipient, String message, SipMessageSendCallback callback) {
		if (sipJni != null) {
			sipJni.sipUACRunMessage(recipient, message, false, callback);
			return true;
		} else {
			Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to do sip message!");
			return false;
		}
	}

	/**
	 * sip inviting call
	 * 
	 * @param withVideo Is video session or not 
	 */
	public boolean inviteCall(String recipient, String sessionDescription, boolean withVideo, String appTypeParam,
							  String orderTimeParam) {
		Logger2.debug(TAG, LOG_MODULE, "sipUacCallInvite peerID: " + recipient + " deviceFilter: " + sessionDescription);

		// The peer is recorded before the registration check, so a later cancelCall targets this
		// recipient even if this invite was refused.
		this.peerId = recipient;

		if (!isRegistered()) {
			return false;
		}
		if (sipJni != null) {
			sipJni.sipUACCallInvite(peerId, withVideo, sessionDescription, appTypeParam, orderTimeParam);
			return true;
		} else {
			Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to do sip invite!");
			return false;
		}
	}

	/**
	 * Same as sendMessage but passes the image flag, order time and full-image marker through to
	 * the native send.
	 */
	public boolean sendMessageWithOptions(String recipient, String message, boolean isImage, String orderTimeParam, String isImageFull, SipMessageSendCallback callback) {
		if (sipJni != null) {
			sipJni.sipUACRunMessage(recipient, message, isImage, orderTimeParam, isImageFull, callback);
			return true;
		} else {
			Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to do sip message!");
			return false;
		}
	}

	public boolean answerCall(boolean withVideo, String sessionDescription) {
		// Unlike reject and hangup, answering while unregistered does nothing and returns false.
		if (!isRegistered()) {
			return false;
		}
		if (sipJni != null) {
			sipJni.sipUASCallAnswer(withVideo, sessionDescription);
			return true;
		} else {
			Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to do sip answer!");
			return false;
		}
	}

	public boolean rejectCall() {
		if (!isRegistered()) {
			return hangupToIdle();
		}
		if (sipJni != null) {
			sipJni.sipUASCallReject();
			return true;
		}
		Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to do sip reject!");
		return false;
	}

	public boolean hangup() {
		if (!isRegistered()) {
			return hangupToIdle();
		}
		if (sipJni != null) {
			sipJni.sipUACCallHangup();
			return true;
		} else {
			Logger2.error(TAG, LOG_MODULE, "Cannot get SipJni instance to do sip uac hangup!");
			return false;
		}
	}

	/***
	 * 是否注册
	 */
	public boolean isRegistered() {
		// Any status other than UNREGISTERED counts as registered, including IDLE, BUSY and
		// GROUPBUSY.
		if (SipStatusManager.getInstance().getStatus() != SipStatusManager.SipStatus.UNREGISTERED) {
			return true;
		}
		Logger2.error(TAG, LOG_MODULE, "Not register sip yet.");
		return false;
	}

	public String getSipServerIp() {
		return this.sipServerIp;
	}

	/**
	 * Carries one native message callback from the stack's calling thread to the handler thread;
	 * boolFlag holds the callback's result argument.
	 */
	private class MessageData {
		String body;
		String sender;
		String recipient;
		boolean boolFlag;
	}

	/**
	 * Carries the two string arguments of a native event to the handler thread.
	 */
	private class EventData {
		String firstArg;
		String secondArg;
	}

	/**
	 * Runs on stackThread's looper, so listeners of the emitted events are called on that thread,
	 * not on the UI thread. Most cases cast msg.obj to EventData and emit "sip_event" with the
	 * array {code, firstArg, secondArg}.
	 */
	public class SipEventHandler extends Handler {

		SIPManager owner;

		SipEventHandler(SIPManager instance, Looper looper) {
			super(looper);
			this.owner = instance;
		}

		@SuppressWarnings("static-access")
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case UA_RECIEVE_AUDIO_CALL:
				EventData uas_recieve_audiocall = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_AUDIO_CALL,
						uas_recieve_audiocall.firstArg,
						uas_recieve_audiocall.secondArg });
				break;

			case UA_RECIEVE_VIDEO_CALL:
				EventData uas_recieve_videocall = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_VIDEO_CALL,
						uas_recieve_videocall.firstArg,
						uas_recieve_videocall.secondArg });
				break;

			case UA_RECIEVE_SHARESCREEN_CALL:
				EventData uas_recieve_sharescreencall = (EventData) msg.obj;
				owner.emit("sip_event",
						new Object[] { UA_RECIEVE_SHARESCREEN_CALL,
								uas_recieve_sharescreencall.firstArg,
								uas_recieve_sharescreencall.secondArg });
				break;

			case UA_RECIEVE_CANCEL_CALL:
				EventData uas_recieve_cancelcall = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_CANCEL_CALL,
						uas_recieve_cancelcall.firstArg,
						uas_recieve_cancelcall.secondArg });
				break;

			case UA_RECIEVE_AUDIO_ANSWER:
				EventData uaRecieveAudioAnswer = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_AUDIO_ANSWER,
						uaRecieveAudioAnswer.firstArg,
						uaRecieveAudioAnswer.secondArg });
				break;

			case UA_RECIEVE_VIDEO_ANSWER:
				EventData uaRecieveVideoAnswer = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_VIDEO_ANSWER,
						uaRecieveVideoAnswer.firstArg,
						uaRecieveVideoAnswer.secondArg });
				break;

			case UA_RECIEVE_REJECT:
				EventData uacReceiveReject = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_REJECT,
						uacReceiveReject.firstArg, uacReceiveReject.secondArg });
				break;

			case UA_RECIEVE_HANGUP:
				EventData uaRecieveHangup = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_HANGUP,
						uaRecieveHangup.firstArg, uaRecieveHangup.secondArg });
				break;

			case UA_INVITE_PROCEED:
				EventData proceedres = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_INVITE_PROCEED,
						proceedres.firstArg, proceedres.secondArg });
				break;

			case UA_ANSWER_ACK:
				EventData uaAnswerACK = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_ANSWER_ACK,
						uaAnswerACK.firstArg, uaAnswerACK.secondArg });
				break;

			// Text messages are emitted as "sip_message" with four separate arguments rather than
			// the array used by "sip_event".
			case UA_SIP_MASSAGE:
				MessageData messageData = (MessageData) msg.obj;
				owner.emit("sip_message", messageData.sender,
						messageData.recipient, messageData.body,
						messageData.boolFlag);
				break;

			case UA_RECIEVE_BUSY:
				EventData uacReceiverBusyeid = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_BUSY,
						uacReceiverBusyeid.firstArg, uacReceiverBusyeid.secondArg });
				break;

			case UA_INIT_FALIED:
				// init failure is not forwarded to listeners
				break;

			case UA_REGIST_SUCCESS:
				// Only UNREGISTERED is promoted to IDLE. A success arriving during a call leaves
				// BUSY or GROUPBUSY intact. This message carries no EventData, so empty strings
				// are emitted.
				if (SipStatusManager.getInstance().getStatus() == SipStatusManager.SipStatus.UNREGISTERED)
				{
					SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.IDLE);
				}
				owner.emit("sip_event", new Object[] {
						UA_REGIST_SUCCESS,
						"",
						""
						});
				break;

			case UA_REGIST_FALIED:
				// Any registration failure drops the status to UNREGISTERED. Call-control methods
				// then take their unregistered paths until the next success.
				SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.UNREGISTERED);
				EventData uaRegistFailed = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_REGIST_FALIED,
						uaRegistFailed.firstArg, "" });
				break;

			case UA_RECIEVE_RINGING:
				EventData uacReceiveRingingEid = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_RINGING,
						uacReceiveRingingEid.firstArg, uacReceiveRingingEid.secondArg });
				break;

			case UA_HANDLE_REMOTE:
				EventData uasRemoteHandle = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_HANDLE_REMOTE,
						uasRemoteHandle.firstArg, uasRemoteHandle.secondArg });
				break;

			case UA_REQUEST_LANDSCAPE:
				EventData uaRequestLandscape = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_REQUEST_LANDSCAPE,
						uaRequestLandscape.firstArg, uaRequestLandscape.secondArg });
				break;

			case UA_REGIST_STRATEGY_CHANGED:
				boolean wifiState = false;
				String wifiSsId = "";

				// The wifi state is read fresh here, rather than taken from networkType, and the
				// SSID is fetched only when on wifi.
				if (NetworkUtils.getConnectionType(context) == NETWORK_TYPE_WIFI) {
					wifiState = true;
				}
				if (wifiState) {
					wifiSsId = NetworkUtils.getWifiSsid(context);
				}

				EventData uaRecieveResult = (EventData) msg.obj;

				// Only the exact string "true" counts as a changed register address. Null or any
				// other value is reported as unchanged. Nothing is emitted to listeners for this
				// event.
				if ("true".equals(uaRecieveResult.firstArg)) {
					Logger2.info(TAG, LOG_MODULE, "register ip/port changed: true");
					SIPManager.this.onRegisterFeedback(System.currentTimeMillis(), wifiState, wifiSsId, true);
				} else {
					Logger2.debug(TAG, LOG_MODULE, "register ip/port changed: false");
					SIPManager.this.onRegisterFeedback(System.currentTimeMillis(), wifiState, wifiSsId, false);
				}
				break;

			case UA_RECIEVE_CALL_FAILURE:
				EventData callFailure = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_CALL_FAILURE,
						callFailure.firstArg, callFailure.secondArg });
				break;

			case UA_RECIEVE_SERVER_EVENT:
				EventData uaServerEvent = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_SERVER_EVENT,
						uaServerEvent.firstArg, uaServerEvent.secondArg });
				break;

			case UA_RECIEVE_DIN_CALL:
				EventData uaReceiveInCall = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_RECIEVE_DIN_CALL,
						uaReceiveInCall.firstArg, uaReceiveInCall.secondArg });
				break;

			case UA_NEGOTIATE_VCODEC:
				EventData vcodeneg = (EventData) msg.obj;
				owner.emit("sip_event", new Object[] { UA_NEGOTIATE_VCODEC,
						vcodeneg.firstArg, vcodeneg.secondArg });
				break;

			case MESSAGE_ACK:
				String ack = (String) msg.obj;
				// The acknowledged message id is emitted alone as "sip_message_ack".
				owner.emit("sip_message_ack", ack);
				break;

			case UA_RECIEVE_PROJECTION_CALL:
				EventData uas_recieve_fight_sharescreencall = (EventData) msg.obj;
				owner.emit("sip_event",
						new Object[] { UA_RECIEVE_PROJECTION_CALL,
								uas_recieve_fight_sharescreencall.firstArg,
								uas_recieve_fight_sharescreencall.secondArg });
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Periodic re-registration loop. It wakes every 10 s and posts register to the handler once
	 * more time than the heartbeat interval has passed since the last post.
	 */
	public class HeartBeatThread extends Thread {

		private Handler handler;
		/**
		 * Cleared by cancel; the loop checks it once per iteration, after each sleep.
		 */
		private boolean running = true;
		private long lastPingTime;

		public HeartBeatThread(Handler handler) {
			super("HeartBeatThread");
			this.handler = handler;
			this.lastPingTime = System.currentTimeMillis();
		}

		public void cancel() {
			running = false;
		}

		public void run() {
			// Strategy init and bounds are applied once, when the thread starts, not on each loop.
			SIPManager.this.init(System.currentTimeMillis(), NetworkUtils.getConnectionType(context) == NETWORK_TYPE_WIFI);
			SIPManager.this.setHeartbeatIntervalBounds(minHeartbeatInterval, maxHeartbeatInterval);

			while (running) {

				long now = System.currentTimeMillis();
				long duration = now - lastPingTime;

				Logger2.info(TAG, LOG_MODULE, "Heart beat thread: " + duration
						+ " ms has passed since last ping");

				// With an interval of 25 000 ms and 10 s sleeps, checks fall at about 0, 10, 20
				// and 30 s. The first register is posted at about 30 s. So the effective period is
				// the interval rounded up to the next check. Nothing is posted while username is
				// empty.
				if (duration > getHeartbeatInterval() && !TextUtils.isEmpty(username)) {
					Logger2.info(TAG, LOG_MODULE, "current heartbeat interval is " + getHeartbeatInterval() + "ms");
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Logger2.info(TAG, LOG_MODULE, "Heart beat timeout, start to registerSIP...");
								SIPManager.this.register();
							}
						});
					}
					// The timer resets when the register is posted, not when it succeeds.
					lastPingTime = now;
				}

				try {
					// An interrupt only cuts this sleep short. The loop continues while running is
					// still true.
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Logger2.info(TAG, LOG_MODULE, "Exit the heart beat thread...");
		}
	}

	/**
	 * Owns the lifetime of the SipJni object. run builds a fresh one, and shutdown quits it and
	 * drops the reference.
	 */
	public class SipStackThread extends Thread {

		private SipJni.SipNativeStackListener listener;

		public SipStackThread(SipJni.SipNativeStackListener listener) {
			super("SipStackChildThread");
			this.listener = listener;
		}

		public void shutdown() {
			// Quits the stack before removing the listener, then clears the field so the wrapper
			// methods see no stack.
			if (sipJni != null) {
				sipJni.sipStackQuit();
				sipJni.unregisterNativeStackListener();
				sipJni = null;
			}
		}

		public void run() {

			// Any stack left from an earlier start is shut down first, so a restart always begins
			// with a new SipJni.
			if (sipJni != null)
				shutdown();
			if (sipJni == null)
				sipJni = new SipJni();

			platformName = sipJni.sipPlatform();
			sipVersion = sipJni.sipVersion();
			Logger2.info(TAG, LOG_MODULE, "Sip Stack Info : Platform-" + platformName + ", Version-" + sipVersion);

			// The listener is registered before sipStackInit, so callbacks raised during init
			// already reach onEvent.
			sipJni.registerNativeStackListener(listener);
			if (eventHandler != null) {
				// The first register and the protocol setting are delayed 500 ms on the handler
				// thread. sipStackInit below runs on this thread and is called without waiting for
				// them.
				eventHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						SIPManager.this.register();
						Logger2.info(TAG, LOG_MODULE,
								"init sip protocol: " +
										(SIPManager.this.protocol == 0x01 ? "TCP" : "UDP"));
						if (sipJni != null) {
							sipJni.setProtocol(protocol);
						} else {
							Logger2.warn(TAG, LOG_MODULE, "cannot set protocol because sipJniClient is null");
						}
					}
				}, 500);
			}

			// If any of the three is null, all three become empty strings. That also blanks a
			// valid username, so later register calls return early.
			if (username == null || password == null || deviceId == null) {
				username = "";
				password = "";
				deviceId = "";
			}

			sipJni.sipStackInit(username, password, realm, deviceId, tcpEnabled);
		}

	}

	/**
	 * Called by the native stack, possibly on its own thread. It maps the event type string to a
	 * message code and hands an EventData to the handler thread.
	 */
	@Override
	public void onEvent(String type, String arg1, String arg2) {

		Message message = Message.obtain();
		EventData data = new EventData();
		data.firstArg = arg1;
		data.secondArg = arg2;

		// Records the first argument of every event, including unrecognised ones.
		lastEventArg = arg1;
		int what = -1;
		// register events
		if (type.equals("uaRegisterSuccess")) {
			what = UA_REGIST_SUCCESS;
		} else if (type.equals("uaRegisterFailure")) {
			what = UA_REGIST_FALIED;
		} else if (type.equals("uaInitFailure")) {
			what = UA_INIT_FALIED;
		} else if (type.equals("uasRemoteHandle")) {
			what = UA_HANDLE_REMOTE;
		} else if (type.equals("uaRegisterStrategyChanged")) {
			what = UA_REGIST_STRATEGY_CHANGED ;
		}
		// audio call events
		else if (type.equals("uasRecieveAudioCall")) {
			what = UA_RECIEVE_AUDIO_CALL;
		} else if (type.equals("uacRecieveAudioAnswer")) {
			what = UA_RECIEVE_AUDIO_ANSWER;
		} 
		// video call events
		else if (type.equals("uasRecieveVideoCall")) {
			what = UA_RECIEVE_VIDEO_CALL;
		} else if (type.equals("uacRecieveVideoAnswer")) {
			what = UA_RECIEVE_VIDEO_ANSWER;
		}
		else if (type.equals("uasRecieveShareScreenCall")) {
			what = UA_RECIEVE_SHARESCREEN_CALL;
		}
		else if (type.equals("uasRecieveProjectionCall")) {
			what = UA_RECIEVE_PROJECTION_CALL;
		}
		else if (type.equals("uasReceiveCancelCall")) {
			what = UA_RECIEVE_CANCEL_CALL;
		} else if (type.equals("uaRequestLandscape")) {
			what = UA_REQUEST_LANDSCAPE;
		}
		else if (type.equals("uacRecieveReject")) {
			what = UA_RECIEVE_REJECT;
		} else if (type.equals("uacRecieveBusy")) {
			what = UA_RECIEVE_BUSY;
		}
		else if (type.equals("uaRecieveHangup")) {
			what = UA_RECIEVE_HANGUP;
		}
		else if (type.equals("uasReceiveInCallInvite")) {
			what = UA_RECIEVE_DIN_CALL;
		}

		else if (type.equals("uacCallProceeding")) {
			what = UA_INVITE_PROCEED;
		} else if (type.equals("uasReceiveAnswerAck")) {
			what = UA_ANSWER_ACK;
		} else if (type.equals("uacReceiveCallFailure")) {
			what = UA_RECIEVE_CALL_FAILURE;
		}
		else if (type.equals("uacRecieveRinging")) {
			what = UA_RECIEVE_RINGING;
		} else if (type.equals("uaReceiveServerEvent")) {
			what = UA_RECIEVE_SERVER_EVENT;
		} else if (type.equals("uaNegotiateVCodec")) {
			what = UA_NEGOTIATE_VCODEC;
		}

		// Every recognised code gets a new Message. Register success and init failure carry no
		// data; all others carry the EventData built above.
		switch (what) {
		case UA_REGIST_SUCCESS:
			Logger2.info(TAG, LOG_MODULE, "uaRegisterSuccess");

			message = new Message();
			message.what = UA_REGIST_SUCCESS;
			break;
		case UA_REGIST_FALIED:
			Logger2.error(TAG, LOG_MODULE, "uaRegisterFailure");

			message = new Message();
			message.what = UA_REGIST_FALIED;
			message.obj = data;
			break;
		case UA_INIT_FALIED:
			Logger2.error(TAG, LOG_MODULE, "uaInitFailure");

			message = new Message();
			message.what = UA_INIT_FALIED;
			break;
		case UA_HANDLE_REMOTE:
			Logger2.error(TAG, LOG_MODULE, "uasRemoteHandle");
			message = new Message();
			message.what = UA_HANDLE_REMOTE;
			message.obj = data;
			break;
		case UA_REGIST_STRATEGY_CHANGED:
			message = new Message();
			message.what = UA_REGIST_STRATEGY_CHANGED;
			message.obj = data;
			break;
		case UA_RECIEVE_AUDIO_CALL:
			Logger2.info(TAG, LOG_MODULE, "uasReceiveAudioCall");
			message = new Message();
			message.what = UA_RECIEVE_AUDIO_CALL;
			message.obj = data;
			break;

		case UA_RECIEVE_SHARESCREEN_CALL:
			Logger2.info(TAG, LOG_MODULE, "uasReceiveShareScreenCall");
			message = new Message();
			message.what = UA_RECIEVE_SHARESCREEN_CALL;
			message.obj = data;
			break;
		case UA_RECIEVE_PROJECTION_CALL:
			Logger2.info(TAG, LOG_MODULE, "uasReceiveShareScreenCall");
			message = new Message();
			message.what = UA_RECIEVE_PROJECTION_CALL;
			message.obj = data;
			break;

		case UA_RECIEVE_VIDEO_CALL:
			Logger2.info(TAG, LOG_MODULE, "uasReceiveVideoCall");
			message = new Message();
			message.what = UA_RECIEVE_VIDEO_CALL;
			message.obj = data;
			break;
		case UA_RECIEVE_CANCEL_CALL:
			Logger2.info(TAG, LOG_MODULE, "uasReceiveCancelCall");
			message = new Message();
			message.what = UA_RECIEVE_CANCEL_CALL;
			message.obj = data;
			break;
		case UA_RECIEVE_REJECT:
			Logger2.info(TAG, LOG_MODULE, "uacReceiveReject");
			message = new Message();
			message.what = UA_RECIEVE_REJECT;
			message.obj = data;
			break;
		case UA_RECIEVE_HANGUP:
			Logger2.info(TAG, LOG_MODULE, "uaReceiveHangup");
			message = new Message();
			message.what = UA_RECIEVE_HANGUP;
			message.obj = data;
			break;
		case UA_RECIEVE_BUSY:
			Logger2.info(TAG, LOG_MODULE, "uacReceiveBusy");
			message = new Message();
			message.what = UA_RECIEVE_BUSY;
			message.obj = data;
			break;
		case UA_INVITE_PROCEED:
			Logger2.info(TAG, LOG_MODULE, "uacCallProceeding");
			message = new Message();
			message.what = UA_INVITE_PROCEED;
			message.obj = data;
			break;
		case UA_ANSWER_ACK:
			Logger2.info(TAG, LOG_MODULE, "uasReceiveAnswerAck");
			message = new Message();
			message.what = UA_ANSWER_ACK;
			message.obj = data;
			break;
		case UA_RECIEVE_VIDEO_ANSWER:
			Logger2.info(TAG, LOG_MODULE, "uacReceiveVideoAnswer");
			message = new Message();
			message.what = UA_RECIEVE_VIDEO_ANSWER;
			message.obj = data;
			break;
		case UA_RECIEVE_AUDIO_ANSWER:
			Logger2.info(TAG, LOG_MODULE, "uacReceiveAudioAnswer");
			message = new Message();
			message.what = UA_RECIEVE_AUDIO_ANSWER;
			message.obj = data;
			break;
		case UA_REQUEST_LANDSCAPE:
			Logger2.error(TAG, LOG_MODULE, "uaRequestLandscape");
			message = new Message();
			message.what = UA_REQUEST_LANDSCAPE;
			message.obj = data;
			break;
		case UA_RECIEVE_CALL_FAILURE:
			Logger2.info(TAG, LOG_MODULE, "uacReceiveCallFailure");
			message = new Message();
			message.what = UA_RECIEVE_CALL_FAILURE;
			message.obj = data;
			break;

		case UA_RECIEVE_RINGING:
			Logger2.info(TAG, LOG_MODULE, "uacReceiveRinging");
			message = new Message();
			message.what = UA_RECIEVE_RINGING;
			message.obj = data;
			break;
		case UA_RECIEVE_SERVER_EVENT:
			Logger2.info(TAG, LOG_MODULE, "uaReceiveServerEvent");
			message = new Message();
			message.what = UA_RECIEVE_SERVER_EVENT;
			message.obj = data;
			break;
		case UA_NEGOTIATE_VCODEC:
			Logger2.info(TAG, LOG_MODULE, "uaNegotiateVCodec");
			message = new Message();
			message.what = UA_NEGOTIATE_VCODEC;
			message.obj = data;
			break;
		case UA_RECIEVE_DIN_CALL:
			Logger2.info(TAG, LOG_MODULE, "uasReceiveInCallInvite");
			message = new Message();
			message.what = UA_RECIEVE_DIN_CALL;
			message.obj = data;
			break;
		// Unknown types get UA_DEFAULT, which the check below filters out, so they are only
		// logged.
		default:
			Logger2.info(TAG, LOG_MODULE, "Unknow Event");
			message = new Message();
			message.what = UA_DEFAULT;
			message.obj = data;
		}
		// Events are dropped while eventHandler is null, that is before the first startStack.
		if ((eventHandler != null) && (message.what != UA_DEFAULT)) {

			eventHandler.sendMessage(message);
		}
	}

	@Override
	public void onMessage(String body, String sender, String recipient,
			boolean result) {
		Message message = new Message();
		message.what = UA_SIP_MASSAGE;
		MessageData messageData = new MessageData();
		messageData.body = body;
		messageData.sender = sender;
		messageData.recipient = recipient;
		messageData.boolFlag = result;
		message.obj = messageData;
		// Messages received before startStack has created the handler are dropped silently,
		// without a log.
		if (eventHandler != null) {
			Logger2.debug(TAG, LOG_MODULE, "uasReceiveMessage[" + sender + "]["
					+ result + "] : " + body);
			eventHandler.sendMessage(message);
		}
	}

	@Override
	public void onMessageAnswered(String imdnId) {
		Message message = new Message();
		message.what = MESSAGE_ACK;
		message.obj = imdnId;
		if (eventHandler != null) {
			Logger2.debug(TAG, LOG_MODULE, "uasReceiveMessageAck[" + imdnId
					+ "]");
			eventHandler.sendMessage(message);
		}
	}

	/**
	 * Codes other than 600 and 601 are ignored. Enabling returns getHeartbeatInterval to the floor
	 * value; disabling pins it to 10 000 ms.
	 */
	public void handleStrategyCommand(int eventCode) {
		switch (eventCode) {
		case REGISTER_STRATEGY_ENABLED:
			setStrategyEnabled(true, System.currentTimeMillis());
			this.fixedHeartbeat = false;
			break;
		case REGISTER_STRATEGY_DISABLED:
			setStrategyEnabled(false, System.currentTimeMillis());
			this.fixedHeartbeat = true;
			break;
		}
	}

}
