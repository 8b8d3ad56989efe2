/*
 * Turns Huawei push agent callbacks into four abstract hooks that a subclass implements. When a
 * token arrives, it is passed on with the belongId extra. Pass-through payloads are decoded from
 * UTF-8 bytes. When a notification is opened or one of its buttons is clicked, the shown
 * notification is cancelled and its pushMsg extra is handed on. Plugin responses report the result
 * of a tag add or delete. onEvent passes every event on to the superclass after handling it.
 */
package com.iqiyi.huaweipush;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;

import java.io.UnsupportedEncodingException;

public abstract class HuaweiPushMessageReceiver extends PushEventReceiver {


    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is read from extras, so extras must be non-null. A missing key gives null to
        // onTokenReceived.
        String belongId = extras.getString("belongId");
        onTokenReceived(context, token, belongId);

    }


    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        // Stays empty if UTF-8 decoding throws, so the hook still runs with an empty string.
        String customizeContent = "";
        try {
            customizeContent = new String(msg, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        onPassThroughMessageReceived(context, customizeContent);
        return false;
    }


    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // A pushNotifyId of 0, which is also the default when the key is absent, means no
            // notification is cancelled.
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            onNotificationMsgClicked(context, extras.getString("pushMsg"));
        } else if (PushReceiver.Event.PLUGINRSP.equals(event)) {

            final int TAG_OPERATION_ADD = 1;
            final int TAG_OPERATION_DEL = 2;

            int reportType = extras.getInt("reportType", -1);
            boolean isTagSuccess = extras.getBoolean("isReportSuccess", false);
            if (TAG_OPERATION_ADD == reportType || TAG_OPERATION_DEL == reportType) {
                onTagReportResult(context, isTagSuccess, "");
            }
        }

        super.onEvent(context, event, extras);
    }

    public abstract void onTagReportResult(
            Context context, boolean isSuccess, String result);

    public abstract void onNotificationMsgClicked(
            Context context, String message);

    public abstract void onTokenReceived(
            Context context, String token, String belongId);

    public abstract void onPassThroughMessageReceived(
            Context context, String message);

}
