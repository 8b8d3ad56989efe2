/*
 * Runs the app's long-lived background service, which keeps the signal channel logged in, turns
 * incoming call callbacks into activity launches or broadcasts, and answers status queries from
 * other endpoints. onCreate opens the channel, registers a receiver for connectivity and unlock
 * events and starts a 30-second keep-alive timer; onDestroy undoes these steps. Each
 * onStartCommand reloads groups, call records, contacts and users from the server and logs the
 * channel in again. The static channel field is shared with the inner receiver, and the signed-in
 * user held by the app object supplies every credential used here.
 */
package com.iqiyi.openqiju.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.renvaza.api.ListenerHolder;
import com.renvaza.api.RtcSignalChannel;
import com.renvaza.sip.SipStatusManager;
import com.renvaza.c.CallInfo;
import com.renvaza.c.DeviceInfo;
import com.renvaza.c.Endpoint;
import com.renvaza.c.MediaStats;
import com.renvaza.c.Peer;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.analytics.event.UserRecordDao;
import com.iqiyi.openqiju.manager.NetworkStatusManager;
import com.iqiyi.openqiju.manager.SignalChannelManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.AliasInfo;
import com.iqiyi.openqiju.model.ContactInfo2;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.activity.GroupVideoChatActivity;
import com.iqiyi.openqiju.ui.activity.PeerVideoChatActivity;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class MainService extends Service implements ListenerHolder.ErrorListener,
        RtcSignalChannel.CallListener, RtcSignalChannel.SipQueryListener {
    /**
     * Tag used for every log line written by the service and its inner classes.
     */
    private String logTag = MainService.class.getSimpleName();

    private Context context;
    /**
     * Created with the service and registered in onCreate; the same instance must be passed to
     * unregisterReceiver in onDestroy.
     */
    private MainReceiver receiver = new MainReceiver();
    private Timer timer;
    /**
     * Static, so the inner receiver and any later service instance see the same channel;
     * stopVideoCallModule sets it back to null.
     */
    private static RtcSignalChannel videoCallManager;

    /**
     * Volatile because isRunning can be read from threads other than the main thread; it is true
     * between onCreate and onDestroy.
     */
    private static volatile boolean running;

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; the service is only used in started mode.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        context = this;

        running = true;

        LogUtil.logDebug(logTag, "onCreate");

        // Before the channel is opened, the service is moved to the foreground on Android O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundServiceNotification();
        }

        // The receiver is registered after the channel exists, so an unlock broadcast can find a
        // channel to log in again.
        startVideoCallModule();

        // 初始化
        IntentFilter filter = new IntentFilter();
        // Both actions go to MainReceiver, which tells them apart by action string.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(receiver, filter);

        schedulePeriodicCheck();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtil.logDebug(logTag, "onDestroy");

        // Teardown runs in the opposite order from onCreate, and running is cleared only after the
        // channel, timer and receiver are gone.
        stopVideoCallModule();

        cancelPeriodicCheck();

        unregisterReceiver(receiver);

        running = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForegroundServiceNotification();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logDebug(logTag, "onStartCommand");

        // The four refresh calls each return at once when there is no auth cookie, so calling them
        // before login only costs a check.
        refreshGroupList();
        refreshCallRecords();
        refreshContacts();
        refreshUserList();

        try {
            // Replaces the static channel with a new one from SignalChannelManager and logs in
            // again; openChannel is not called here, only in startVideoCallModule, so this path
            // relies on what createSignalChannel returns. The token is passed for both credential
            // arguments and -1 for the next one.
            videoCallManager = SignalChannelManager.createSignalChannel(this);
            videoCallManager.setCallListener(this);
            videoCallManager.setSipQueryListener(this);
            videoCallManager.loginWithCredentials(String.valueOf(QijuApp.getUserInfo().getUserId()), QijuApp.getUserInfo().getNickname(), QijuApp.getUserInfo().getToken(), QijuApp.getUserInfo().getToken(), -1, QijuApp.getDeviceId_2());
        } catch (Exception e) {
            // A login failure here is only printed, so the service still starts.
            e.printStackTrace();
        }

        // START_STICKY is handed to the base class as the flags argument, and the base class's
        // return value is what Android receives.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.O)
    public void startForegroundServiceNotification() {
        try {
            LogUtil.logDebug(logTag, "startForegroundServiceNotification");

            // The channel id is fixed, so creating the channel again on each start updates the
            // same channel and does not add a new one.
            String channelName = getString(R.string.qiju_service_notification);
            String channelId = "com.iqiyi.openqiju.service.notification";

            // 第一步，创建NotificationChannel
            int importance = android.app.NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(getString(R.string.qiju_service_notification_title));

            // 2. 创建Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.mipmap.qiju_launcher_ic)
                    .setContentTitle(getString(R.string.qiju_service_notification_title))
                    .setContentText(getString(R.string.qiju_service_notification_content))
                    .setAutoCancel(true)
                    .setOngoing(true);

            // 3.注册NotificationChannel
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                // The notification id is the current time in milliseconds modulo 10000, a value
                // from 0 to 9999; for example, 1700000001234 gives 1234.
                startForeground((int) (System.currentTimeMillis() % 10000), builder.build());
            }
        } catch (Exception ex) {
            // Any error while building the notification is only printed, and onCreate carries on.
            ex.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void stopForegroundServiceNotification() {
        LogUtil.logDebug(logTag, "stopForegroundServiceNotification");

        // Passing true also removes the notification that startForegroundServiceNotification
        // posted.
        stopForeground(true);
    }

    private void startVideoCallModule() {
        LogUtil.logDebug(logTag, "startVideoCallModule");

        // Registers the service as the error listener of the shared ListenerHolder;
        // stopVideoCallModule clears it.
        ListenerHolder.getInstance().setListener(this);

        videoCallManager = SignalChannelManager.createSignalChannel(this);
        videoCallManager.setCallListener(this);
        videoCallManager.setSipQueryListener(this);
        // The channel must be opened before loginWithCredentials is called.
        videoCallManager.openChannel();
        try {
            videoCallManager.loginWithCredentials(String.valueOf(QijuApp.getUserInfo().getUserId()), QijuApp.getUserInfo().getNickname(), QijuApp.getUserInfo().getToken(), QijuApp.getUserInfo().getToken(), -1, QijuApp.getDeviceId_2());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopVideoCallModule() {
        LogUtil.logDebug(logTag, "stopVideoCallModule");

        // The listeners are cleared before close, so no callback reaches the service while the
        // channel shuts down.
        ListenerHolder.getInstance().clearListener();
        if (videoCallManager != null) {
            videoCallManager.clearCallListener();
            videoCallManager.clearSipQueryListener();
            videoCallManager.close();
            videoCallManager = null;
        }
    }

    @Override
    public void onPeerCall(MediaStats mediaStats) {
        // The intent is built before the null check, but it is used only when mediaStats carries a
        // non-empty codec, which is passed as the remote user.
        Intent intent = new Intent(context, PeerVideoChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (mediaStats == null || TextUtils.isEmpty(mediaStats.codec)) {
            return;
        } else {
            intent.putExtra("remote_user", mediaStats.codec);
            intent.putExtra("remote_user_name", mediaStats.bitrate);
            intent.putExtra("is_initiator", false);
            intent.putExtra("is_video", mediaStats.active);
            intent.putExtra("is_sharescreen", mediaStats.muted);
            intent.putExtra("qiju_video_mode", false);
        }

        // A random request code gives each launch its own PendingIntent, so FLAG_UPDATE_CURRENT
        // cannot overwrite the extras of an earlier call still pending.
        PendingIntent pending = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pending.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            LogUtil.logWarn(logTag, e.getMessage());
        }
    }

    @Override
    public void onP2pCall(DeviceInfo deviceInfo) {
    }

    @Override
    public void onGroupCall(CallInfo callInfo) {
        // Copies the CallInfo fields into the extras that GroupVideoChatActivity reads; the
        // booleans mark the launch as an invitation to join, not a room to create.
        Intent intent = new Intent(context, GroupVideoChatActivity.class);
        intent.putExtra("peerId", callInfo.roomName);
        intent.putExtra("peerName", callInfo.userId);
        intent.putExtra("groupId", callInfo.deviceId);
        intent.putExtra("creator", callInfo.sessionId);
        intent.putExtra("roomId", callInfo.appId);
        intent.putExtra("callId", callInfo.token);
        intent.putExtra("members", callInfo.region);
        intent.putExtra("ptMessage", callInfo.callType);
        intent.putExtra("invited", true);
        intent.putExtra("needCreate", false);
        intent.putExtra("transfered", false);
        intent.putExtra("passThrough", false);
        intent.putExtra("join", false);
        intent.putExtra("shareScreen", callInfo.isRecording);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pending = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pending.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            LogUtil.logWarn(logTag, e.getMessage());
        }
    }

    @Override
    public void onPeerCallEnd(MediaStats mediaStats) {
        // Broadcasts an in-call invite with callType 0; onGroupCallEnd sends the same action with
        // callType 1, so one receiver can tell peer invites from group invites.
        if (mediaStats != null) {
            LogUtil.logError(logTag, "onInCallPeerInvited: peer=" + mediaStats.codec + ", name=" + mediaStats.bitrate);

            Intent intent = new Intent();
            intent.putExtra("peerId", mediaStats.codec);
            intent.putExtra("callType", 0);
            intent.setAction("com.iqiyi.sip.incall.invite");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onGroupCallEnd(CallInfo callInfo) {
        if (callInfo != null) {
            LogUtil.logError(logTag, "onInCallGroupInvited: peer=" + callInfo.roomName + ", name=" + callInfo.userId);

            Intent intent = new Intent();
            intent.putExtra("peerId", callInfo.roomName);
            intent.putExtra("callType", 1);
            intent.setAction("com.iqiyi.sip.incall.invite");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onRtcLoginSuccess() {
        LogUtil.logDebug(logTag, "onRTCLoginSuccess");
    }

    @Override
    public void onRtcLoginFailure(String code, String detail) {
        LogUtil.logError(logTag, "onRTCLoginFailure: code=" + code + ", msg=" + detail);

        // Code "201" sends the same kickoff broadcast as the keep-alive error path; "202" is only
        // logged, and other codes get nothing beyond the error log.
        if ("201".equals(code)) {
            LogUtil.logWarn(logTag, "onRTCLoginFailure: kick off");

            Intent intent = new Intent();
            intent.setAction("com.iqiyi.sec.check.kickoff");
            sendBroadcast(intent);
        } else if ("202".equals(code)) {
            LogUtil.logWarn(logTag, "onRTCLoginFailure: reg failure");
        }
    }


    /**
     * Returns false when the connectivity service or the active network is missing; otherwise it
     * returns the active network's isConnected and logs its type, extra info and state.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            LogUtil.logWarn(logTag, "isNetworkAvailable ? " + "connectivity is null");
            return false;
        }

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) {
            LogUtil.logWarn(logTag, "isNetworkAvailable ? " + "networkInfo is null");
            return false;
        }

        boolean isAvailable = networkInfo.isConnected();
        String subType = networkInfo.getExtraInfo();
        // getState is checked for null before toString so the log line cannot throw.
        String status = networkInfo.getState() != null ? networkInfo.getState().toString() : null;
        String available = "isNetworkAvailable ? [" + networkInfo.getTypeName() + "-" + subType + "] " + status + ": " + isAvailable;

        LogUtil.logDebug(logTag, available);

        return isAvailable;
    }

    /**
     * Starts true so that the first connectivity broadcast after registration is skipped; Android
     * delivers that sticky broadcast at once, and it does not reflect a real change.
     */
    boolean ignoreStartupNetwork = true;
    class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (ignoreStartupNetwork) {
                    LogUtil.logDebug(logTag, "Ignore app start up network broadcast.");
                    ignoreStartupNetwork = false;
                    return;
                }
                LogUtil.logDebug(logTag, "MainReceiver: android.net.conn.CONNECTIVITY_CHANGE");
                // Each later connectivity change is sent to NetworkStatusManager as a plain
                // available or unavailable flag.
                if (isNetworkAvailable(context)) {
                    LogUtil.logDebug(logTag, "MainReceiver: true");
                    NetworkStatusManager.getInstance().notifyNetworkStatusChanged(true);
                } else {
                    LogUtil.logDebug(logTag, "MainReceiver: false");
                    NetworkStatusManager.getInstance().notifyNetworkStatusChanged(false);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                LogUtil.logDebug(logTag, "MainReceiver: android.intent.action.USER_PRESENT");
                // On unlock, the channel logs in again if one exists; after onDestroy the field is
                // null and nothing happens.
                if (videoCallManager != null) {
                    videoCallManager.relogin();
                }
            }
        }
    }

    private void schedulePeriodicCheck() {
        timer = new Timer();
        // The task first runs 30000 ms after scheduling and then every 30000 ms on the Timer's own
        // thread, not on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainService.this.checkKickoff();
            }
        }, 30000, 30000);
    }

    private void cancelPeriodicCheck() {
        if (timer != null) {
            // Timer.cancel stops future runs; a run already in progress is allowed to finish.
            timer.cancel();
        }
    }

    private class KeepResponseCallback2 extends UIUtils.UIResponseCallback2 {
        @Override
        public void uiCallback(Context ctx, Object obj) {
            // Casts the result to UserInfo; handleKeepResponse ignores null.
            handleKeepResponse(ctx, (UserInfo)obj);
        }

        @Override
        public void uiCallbackError(final Context ctx, String code, String msg) {
            // Error codes "206" and "210", in any letter case, make the service broadcast the
            // kickoff action; other errors are ignored.
            if ("206".equalsIgnoreCase(code) || "210".equalsIgnoreCase(code)) {
                LogUtil.logDebug(logTag, "checkKickoff: kick off");

                Intent intent = new Intent();
                intent.setAction("com.iqiyi.sec.check.kickoff");
                ctx.sendBroadcast(intent);
            }
        }

        protected void handleKeepResponse(Context ctx, UserInfo u) {
            LogUtil.logDebug(logTag, "checkKickoff: keep");

            // Only profile fields are copied into the shared user object; the id, token and auth
            // cookie stay as they are.
            if (null != u) {
                QijuApp.getUserInfo().setAppId(u.getAppId());
                QijuApp.getUserInfo().setNickname(u.getNickname());
                QijuApp.getUserInfo().setRealName(u.getRealName());
                QijuApp.getUserInfo().setPhone(u.getPhone());
                QijuApp.getUserInfo().setOrgName(u.getOrgName());
                QijuApp.getUserInfo().setPasswordSet(u.isPasswordSet());
            }
        }
    }

    private void checkKickoff() {
        UserInfo userInfo = QijuApp.getUserInfo();
        // Without an auth cookie the user is not signed in, so no keep-alive request is sent.
        if (TextUtils.isEmpty(userInfo.getAuthCookie())) {
            return;
        }

        UIUtils.UIResponseCallback2 callback = new KeepResponseCallback2();
        // Sends the user id, the auth cookie and a fixed string with the request; the callback
        // handles both the refresh and the kickoff.
        ContactApi.keepAlive(this, userInfo.getUserId(), userInfo.getAuthCookie(), "3.8.2", callback);
    }

    private void refreshContacts() {
        UserInfo userInfo = QijuApp.getUserInfo();
        // Room and user lists also need an app id other than -1, unlike the alias and contact
        // refreshes, which need only the cookie.
        if (!TextUtils.isEmpty(userInfo.getAuthCookie()) && (userInfo.getAppId() != -1)) {
            UIUtils.UIResponseCallback2 roomInfoCB = new UIUtils.UIResponseCallback2() {
                @Override
                public void uiCallback(Context ctx, Object obj) {
                    handleRoomInfos(ctx, (List<RoomInfo>)obj);
                }

                @Override
                public void uiCallbackError(Context ctx, String code, String msg) {
                }

                protected void handleRoomInfos(Context ctx, List<RoomInfo> roomInfoList) {
                    // Rooms are passed to the same addCompanyUsers method as the user list in
                    // refreshUserList.
                    UserInfoManager.getInstance().addCompanyUsers(roomInfoList);
                }
            };

            ContactApi.fetchRoomList(this, userInfo.getAppId(), userInfo.getUserId(), userInfo.getAuthCookie(), roomInfoCB);
        }
    }

    private void refreshUserList() {
        UserInfo userInfo = QijuApp.getUserInfo();
        if (!TextUtils.isEmpty(userInfo.getAuthCookie()) && (userInfo.getAppId() != -1)) {
            UIUtils.UIResponseCallback2 roomInfoCB = new UIUtils.UIResponseCallback2() {
                @Override
                public void uiCallback(Context ctx, Object obj) {
                    handleUserInfos(ctx, (List<UserInfo>)obj);
                }

                @Override
                public void uiCallbackError(Context ctx, String code, String msg) {
                }

                protected void handleUserInfos(Context ctx, List<UserInfo> userList) {
                    UserInfoManager.getInstance().addCompanyUsers(userList);
                }
            };

            ContactApi.fetchUserList(this, userInfo.getAppId(), userInfo.getUserId(), userInfo.getAuthCookie(), roomInfoCB);
        }
    }

    private void refreshGroupList() {
        UserInfo userInfo = QijuApp.getUserInfo();
        if (TextUtils.isEmpty(userInfo.getAuthCookie())) {
            return;
        }

        UIUtils.UIResponseCallback2 aliasInfoCB = new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context ctx, Object obj) {
                handleAliasInfos(ctx, (List<AliasInfo>)obj);
            }

            @Override
            public void uiCallbackError(Context ctx, String code, String msg) {
            }

            protected void handleAliasInfos(Context ctx, final List<AliasInfo> aliasInfoList) {
                // The in-memory aliases are set first; the database copy is then replaced on a
                // separate thread, deleting all records before saving, so the stored set matches
                // the new list.
                UserInfoManager.getInstance().setAliases(aliasInfoList);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserRecordDao.deleteAll();
                        UserRecordDao.saveAll(aliasInfoList);
                    }
                }).start();
            }
        };

        ContactApi.fetchAliasList(this, userInfo.getUserId(), userInfo.getAuthCookie(), aliasInfoCB);
    }

    private void refreshCallRecords() {
        UserInfo userInfo = QijuApp.getUserInfo();
        if (TextUtils.isEmpty(userInfo.getAuthCookie())) {
            return;
        }

        UIUtils.UIResponseCallback2 aliasInfoCB = new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context ctx, Object obj) {
                handleContactInfos(ctx, (List<ContactInfo2>) obj);
            }

            @Override
            public void uiCallbackError(Context ctx, String code, String msg) {
            }

            protected void handleContactInfos(Context ctx, List<ContactInfo2> contactInfoList) {
                // The whole contact group set is replaced, not merged.
                UserInfoManager.getInstance().replaceContactGroups(contactInfoList);
            }
        };

        ContactApi.fetchContactList(this, userInfo.getUserId(), userInfo.getAuthCookie(), aliasInfoCB);
    }

    @Override
    public void onQueryResponse(Peer peer) {
        // Uses the app's own SipStatusManager, which is a different class from the imported one
        // that onQueryRequest asks for busy state.
        com.iqiyi.openqiju.sip.SipStatusManager.getInstance().handleQueryResponse(peer);
    }

    @Override
    public void onQueryRequest(Endpoint inEndpoint) {
        // Only answers requests whose host is non-empty and whose port field equals "status";
        // anything else is dropped.
        if (inEndpoint == null || TextUtils.isEmpty(inEndpoint.getHost()) ||
                !TextUtils.equals("status", inEndpoint.getPort())) {
            return;
        }

        if (SignalChannelManager.getSignalChannel() != null) {
            try {
                Peer peer = new Peer();
                peer.setRegion(inEndpoint.getProtocol());
                peer.setName(inEndpoint.getHost());
                JSONObject jo = new JSONObject();
                jo.put("device-id", QijuApp.getDeviceId_2());
                // The reply address is JSON with the device id and the port value as the key, so
                // it reads "status":"busy" or "status":"idle".
                jo.put(inEndpoint.getPort(), SipStatusManager.getInstance().isBusy() ? "busy" : "idle");
                peer.setAddress(jo.toString());
                SignalChannelManager.getSignalChannel().sendQueryResponse(peer);
            } catch (Throwable t) {
                t.printStackTrace();
                LogUtil.logError(logTag, t.getMessage());
            }
        }
    }
}
