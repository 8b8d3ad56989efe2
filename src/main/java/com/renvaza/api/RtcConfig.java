/*
 * Process-wide store of SDK settings: server URLs, feature flags, log level and credentials, held
 * in a lazily created singleton. appId, the user and device tokens and the time offset are also
 * copied into its RtcAccount. The MCU and TURN URL getters return a fixed disaster address once
 * onDisaster has run; otherwise every URL getter returns an explicitly set URL, or else a default.
 * onDisaster also starts TURN allocation, so setContext must be called before it can fire.
 */
package com.renvaza.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.renvaza.rtc.RtcAccount;
import com.renvaza.disaster.DisasterListener;
import com.renvaza.disaster.DisasterStatusManager;
import com.renvaza.core.log.Logger2;
import com.renvaza.config.AccountManager;
import com.renvaza.common.PreferenceUtils;
import com.renvaza.common.ServerOverride;
import com.renvaza.turn.TurnServerAllocTask;

public class RtcConfig implements DisasterListener {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static RtcConfig instance;
    private ConnectMode connectMode = ConnectMode.MCU_MODE;
    private String startLaunchTask = "qijupro_mode";

    private Context appContext;

    private boolean testEnvironment = false;
    private boolean disasterMode = false;
    private boolean crashReportEnabled = false;
    private boolean crashReportUpload = true;
    private boolean screenShareEnabled = false;
    private boolean audioOnly = false;
    private boolean telveLiaEnabled = false;
    private boolean forwardEnabled = false;
    private boolean mcuEnabled = true;
    private boolean groupCallEnabled = false;
    private boolean useHttps = false;
    private boolean echoCancelEnabled = false;
    private boolean autoRetry = true;
    private boolean autoReconnectEnabled = true;
    /**
     * Holds a value from 1 to 4, which getLogLevel maps to DEBUG, INFO, WARN and ERROR.
     */
    private int logLevel = 1;

    private int sdkType = 1;
    private String appKey;
    private String appId;
    /**
     * Stays -1 until setTimeOffset stores a value.
     */
    private long timeOffset = -1;
    /**
     * This is the only assignment, so the account != null guards in the setters always pass.
     */
    private RtcAccount account = new RtcAccount();
    private RtcEventListener listener = null;
    private String userToken ;
    private String deviceToken ;
    private String authCookie;

    private String roomPrefix = "-999";
    /**
     * There is no setter, so getDefaultRoomPrefix keeps returning this starting value even after
     * setRoomPrefix changes roomPrefix.
     */
    private String defaultRoomPrefix = "-999";
    /**
     * getCameraIndex resets anything outside -1 to 1 back to -1.
     */
    private int cameraIndex = -1;
    private String logDirName ;
    private String mcuServerUrl;
    private String fixedTurnIp;
    private String turnServerUrl;
    private String conferenceServerUrl;
    private boolean sipEnabled;
    private boolean debugEnabled;
    private String sessionMode;
    private String authToken;
    private long callTimeout;
    private String signalUid;
    private String qijuHostUrl;
    private ConferenceApi api;

    private RtcConfig() {

    }

    public static RtcConfig getInstance() {
        if (instance == null) {
            instance = new RtcConfig();
        }
        return instance;
    }

    /**
     * A non-empty fixedTurnIp skips the network lookup and is written straight to the
     * "turnServerUrl" preference. Otherwise getTurnServerUrl goes through ServerOverride.url, and
     * the task runs on AsyncTask's shared thread pool.
     */
    private synchronized void allocateTurnServer(Context context) {
        if (!TextUtils.isEmpty(fixedTurnIp)) {
            Log.d("RTCConfig", String.format("Ignore turnServerAlloc task, fixed turn server ip %s is set.", fixedTurnIp));
            PreferenceUtils.setString(context, "turnServerUrl", fixedTurnIp);
        } else {
            new TurnServerAllocTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ServerOverride.url(getTurnServerUrl()));
        }
    }

    /**
     * Any logLevel outside 1 to 4, for example 0 or 7, keeps the starting DEBUG.
     */
    protected Logger2.LogLevel getLogLevel() {
        Logger2.LogLevel level = Logger2.LogLevel.DEBUG;
        switch (logLevel) {
            case 1:
                level = Logger2.LogLevel.DEBUG;
                break;
            case 2:
                level = Logger2.LogLevel.INFO;
                break;
            case 3:
                level = Logger2.LogLevel.WARN;
                break;
            case 4:
                level = Logger2.LogLevel.ERROR;
                break;
        }
        return level;
    }

    public ConnectMode getConnectMode() {
        return connectMode;
    }

    public RtcEventListener getListener() {
        return listener;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
        if (account != null) {
            account.setTimeOffset(timeOffset);
        }
    }

    public void setListener(RtcEventListener listener) {
        this.listener = listener;
    }

    public void setAppKey(String kappKey) {
        this.appKey = kappKey;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    /**
     * disasterMode is set before allocating, so getTurnServerUrl already returns the disaster TURN
     * address. appContext is whatever setContext stored, and is null if setContext was never
     * called.
     */
    @Override
    public void onDisaster() {
        Log.w("RTCConfig", "Disaster : switch rtc env.");
        disasterMode = true;
        allocateTurnServer(appContext);
    }

    /**
     * 描述：设置应用号
     *
     * @param appId 应用号
     */
    public void setAppId(String appId) {
        this.appId = appId;
        if (account != null) {
            account.setAppId(appId);
        }
    }

    public void setTestEnvironment(boolean testEnvironment) {
        this.testEnvironment = testEnvironment;
    }

    @Deprecated
    public String getStartLaunchTask() {
        return startLaunchTask;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
        if (account != null) {
            account.setUserToken(userToken);
        }
    }

    public void setGroupCallEnabled(boolean enable) {
        this.groupCallEnabled = enable;
    }

    /**
     * For example, with disasterMode false, no URL set and testEnvironment true, the result is the
     * test address passed through ServerOverride.url. The production default is returned without
     * that call.
     */
    public String getMcuServerUrl() {
        if (disasterMode) {
            return "http://mcudis.example:3001/";
        }

        if (TextUtils.isEmpty(mcuServerUrl)) {
            if (testEnvironment) {
                return ServerOverride.url("http://203.0.113.5:3001/");
            } else {
                return "http://mcu3.example:3001/";
            }
        } else {
            return this.mcuServerUrl;
        }
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        if (account != null) {
            account.setDeviceToken(deviceToken);
        }
    }

    /**
     * Unlike the MCU and TURN getters, disasterMode has no effect here. Only the test default goes
     * through ServerOverride.url.
     */
    public String getConferenceServerUrl(){
        if(TextUtils.isEmpty(conferenceServerUrl)){
            if (testEnvironment) {
                return ServerOverride.url("http://203.0.113.232");
            } else {
                return "http://conference.example";
            }
        } else {
            return this.conferenceServerUrl;
        }
    }

    public void setAuthCookie(String authCookie) {
        this.authCookie = authCookie;
    }

    /**
     * There is no test-environment branch: outside disaster mode, an unset URL always gives the
     * cluster default.
     */
    public String getTurnServerUrl() {
        if (disasterMode) {
            return "http://turndis.example/GetIpServer/getIp";
        }
        if (TextUtils.isEmpty(turnServerUrl)) {
            return "http://turncluster.example/v2/getIp";
        } else {
            return this.turnServerUrl;
        }
    }

    public void setRoomPrefix(String roomPrefix) {
        this.roomPrefix = roomPrefix;
    }

    public String getFixedTurnIp() {
        return fixedTurnIp;
    }

    public void setMcuServerUrl(String url) {
        this.mcuServerUrl = url;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setConferenceServerUrl(String url){
        this.conferenceServerUrl = url;
    }

    public String getAppId() {
        return appId;
    }

    public void setLogDirName(String logDirName) {
        this.logDirName = logDirName;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    public String getRoomPrefix() {
        return roomPrefix;
    }

    public String getDefaultRoomPrefix() {
        return defaultRoomPrefix;
    }

    /**
     * The path is appended directly to the resolved conference URL, with no separator added.
     */
    String getSelfStatusUrl() {
        return getConferenceServerUrl() + "/hydra/api/selfStatus";
    }

    /**
     * These package-private getters are visible only to classes in com.renvaza.api.
     */
    boolean isUseHttps() {
        return useHttps;
    }

    boolean isAutoRetry() {
        return autoRetry;
    }

    public boolean isTestEnvironment() {
        return testEnvironment;
    }

    boolean isForwardEnabled() {
        return forwardEnabled;
    }

    boolean isGroupCallEnabled() {
        return groupCallEnabled;
    }

    boolean isMcuEnabled() {
        return mcuEnabled;
    }

    boolean isEchoCancelEnabled() {
        return echoCancelEnabled;
    }

    boolean isAutoReconnectEnabled() {
        return autoReconnectEnabled;
    }

    @Deprecated
    public int getSdkType() {
        return sdkType;
    }

    /**
     * An out-of-range value is repaired in place: 2 or -5 become -1 and stay -1 afterwards. The
     * values -1, 0 and 1 pass through unchanged.
     */
    public int getCameraIndex() {
        if (cameraIndex < -1 || cameraIndex > 1) {
            cameraIndex = -1;
        }
        return cameraIndex;
    }

    public String getLogDirName() {
        return logDirName;
    }

    public void setSipEnabled(boolean sipEnabled) {
        this.sipEnabled = sipEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * uid and token are held only in account, while appId and the other tokens are kept both here
     * and in account.
     */
    public void setUid(String uid) {
        account.setUid(uid);
    }

    public String getUid() {
        return account.getUid();
    }

    public void setToken(String token) {
        account.setToken(token);
    }

    public void setSessionMode(String sessionMode) {
        this.sessionMode = sessionMode;
    }

    public String getSessionMode() {
        return sessionMode;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setCallTimeout(long callTimeout) {
        this.callTimeout = callTimeout;
    }

    public void setSignalUid(String signalUid) {
        this.signalUid = signalUid;
    }

    public void setQijuHostUrl(String qijuHostUrl) {
        this.qijuHostUrl = qijuHostUrl;
    }

    public String getQijuHostUrl() {
        return qijuHostUrl;
    }

    public void setApi(ConferenceApi api) {
        this.api = api;
    }

    public ConferenceApi getApi() {
        return api;
    }

    public void setContext(Context context) {
        this.appContext = context;
    }

    /**
     * MCU_MODE is the starting connectMode, and this class has no setter to change it.
     */
    public enum ConnectMode {
        P2P_MODE, MCU_MODE
    }


}
