/*
 * Receives Huawei push callbacks. A new token is stored in user prefs and sent to the server with
 * the user's id, user token and device id, tagged as push type 2. Tapping a notification opens the
 * splash screen when the app is in the background. Pass-through messages and tag reports are
 * ignored.
 */
package com.iqiyi.openqiju.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iqiyi.huaweipush.HuaweiPushMessageReceiver;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.activity.SplashActivity;
import com.iqiyi.openqiju.utils.AppUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.UIUtils;

public class HuaweiPushReceiver extends HuaweiPushMessageReceiver {

    private static final String TAG = "HuaweiPushReceiver";

    /**
     * 注册华为push返回的token
     */
    @Override
    public void onTokenReceived(final Context context, String token, String extras) {
        // An empty or null token is dropped before anything is saved or sent.
        if (TextUtils.isEmpty(token))
            return;

        // The token is saved locally before the upload, so it is kept even if the registration
        // request fails.
        UserPrefs.saveHuaweiPushToken(context, token);

        // push type 2: Huawei
        ContactApi.registerPushToken(context, UserPrefs.getUserId(context), UserPrefs.getUserToken(context), QijuApp.getDeviceId_2(),
                token, 2, new UIUtils.UIResponseCallback2<String>() {
                    @Override
                    public void uiCallback(Context context, String result) {
                        LogUtil.logInfo(TAG, "huawei push register success: " + result);
                    }

                    // Server failures are only logged, and nothing retries here.
                    @Override
                    public void uiCallbackError(Context context, String errorCode, String errorMessage) {
                        LogUtil.logInfo(TAG, "huawei push register failure, error code is " + errorCode + " " + errorMessage);
                    }
                });
    }

    @Override
    public void onPassThroughMessageReceived(Context context, String s) {

    }

    /**
     * 当用户点击通知栏消息后调用的方法
     */
    @Override
    public void onNotificationMsgClicked(Context context, String msg) {
        // Taps while the app is in the foreground do nothing.
        if (!AppUtils.isAppInForeground(context)) {
            // 将 Push 标志添加到 Intent 中，交给 Splash 页
            Intent intent = new Intent(context, SplashActivity.class);
            // Marks the launch as coming from a push through the isPush extra.
            intent.putExtra("isPush", true);
            // 不要忘了设置 FLAG_ACTIVITY_NEW_TASK
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onTagReportResult(Context context, boolean b, String s) {

    }
}
