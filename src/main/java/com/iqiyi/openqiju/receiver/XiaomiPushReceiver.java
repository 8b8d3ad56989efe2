/*
 * Handles Xiaomi push callbacks. A successful register result carries the regid as its first
 * argument; the regid is saved in user prefs and uploaded with the user's id, user token and
 * device id as push type 1. Tapping a notification while the app is in the background opens the
 * splash screen with an isPush flag. An arriving notification clears the app's notifications when
 * the callback runs in the main process. Pass-through messages are only logged.
 */
package com.iqiyi.openqiju.receiver;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.activity.SplashActivity;
import com.iqiyi.openqiju.utils.AppUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.UIUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 小米推送接收机制
 */
public class XiaomiPushReceiver extends PushMessageReceiver {

    private static final String TAG = "XiaomiPushReceiver";

    /**
     * 接收服务器发来的透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        LogUtil.logDebug(TAG, "onReceivePassThroughMessage is called. " + miPushMessage.toString());
    }

    /**
     * 接收服务器发来的通知栏消息（用户点击通知栏时触发）
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        LogUtil.logInfo(TAG, "onNotificationMessageClicked is called. " + miPushMessage.toString());
        // Only background taps relaunch the app; in the foreground the tap is just logged.
        if (!AppUtils.isAppInForeground(context)) {
            // 将 Push 标志添加到 Intent 中，交给 Splash 页
            Intent intent = new Intent(context, SplashActivity.class);
            intent.putExtra("isPush", true);
            // 不要忘了设置 FLAG_ACTIVITY_NEW_TASK
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting an activity from a receiver context, which is not an activity, requires the
            // NEW_TASK flag set above.
            context.startActivity(intent);
        }
    }

    /**
     * 接收服务推送的通知栏消息（用户没有点击通知栏时触发）
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        LogUtil.logDebug(TAG, "onNotificationMessageArrived is called. " + miPushMessage.toString());

        // 当前进程是应用主进程时，取消通知栏的所有通知
        try {
            // A package context for the app's own package supplies the ActivityManager and the
            // package name, and that name is compared against the main process name.
            Context targetContext = context.createPackageContext("com.iqiyi.openqiju",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ActivityManager activityManager = (ActivityManager) targetContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            String mainProcessName = targetContext.getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                // The list is scanned for this pid. Notifications are cancelled only when the
                // matching entry bears exactly the package name, so a process with any other name,
                // such as a colon-suffixed one, leaves them in place.
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clears every notification this app has posted so far; the push service posts
                    // the one that just arrived after this callback.
                    notificationManager.cancelAll();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed, and no notification is cancelled.
            e.printStackTrace();
        }
    }

    /**
     * 接收客户端注册、设置别名和订阅分类等命令的处理结果
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage commandMessage) {

    }

    /**
     * 接收客户端注册命令的处理结果
     */
    @Override
    public void onReceiveRegisterResult(final Context context, MiPushCommandMessage commandMessage) {
        String command = commandMessage.getCommand();
        List<String> arguments = commandMessage.getCommandArguments();
        // The first command argument, or null when there are none, holds the regid.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Results for any other command are ignored.
        if ("register".equals(command)) {
            // Result code 0 means success; any other code is only logged as a warning.
            if (commandMessage.getResultCode() == 0) { // regid 注册成功
                String regid = cmdArg1;
                // An empty regid returns before anything is saved or uploaded.
                if (TextUtils.isEmpty(regid)) {
                    return;
                }

                // 将 regid 存入本地
                UserPrefs.saveXiaomiRegId(context, regid);

                // 向服务端上传 regid，push type 1: Xiaomi
                ContactApi.registerPushToken(context,
                        UserPrefs.getUserId(context),
                        UserPrefs.getUserToken(context),
                        QijuApp.getDeviceId_2(),
                        regid,
                        1,
                        new UIUtils.UIResponseCallback2<String>() {
                            @Override
                            public void uiCallback(Context context, String result) {
                                LogUtil.logInfo(TAG, "mi push register success: " + result);
                            }

                            // Upload failures are only logged; nothing retries or clears the saved
                            // regid.
                            @Override
                            public void uiCallbackError(Context context, String errorCode, String errorMessage) {
                                LogUtil.logInfo(TAG, "mi push register failure, error code is " + errorCode + " " + errorMessage);
                            }
                        });

                // This logs as soon as the request is issued, before its callback reports the
                // server result.
                LogUtil.logDebug(TAG, "mi push register success");
            } else {
                // 注册失败
                LogUtil.logWarn(TAG, "mi push register failure");
            }
        }
    }

    /**
     * Returns the current time formatted as month-day and hour:minute:second in the default
     * locale.
     */
    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        final SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }
}
