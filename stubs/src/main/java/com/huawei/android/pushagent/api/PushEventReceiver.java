// Stand-in for the Huawei push SDK, which no registry serves: the receiver the push service calls
// back. onReceive turns the push service's broadcast into the callbacks the app's receiver
// overrides: REGISTRATION with the token bytes in "device_token", RECEIVE with the message bytes
// in "pushMsg", PUSH_STATE with the PushReceiver.Event name in "event". A RECEIVE with "notification"
// set is a notification message: the push service shows it as a notification, whose tap sends
// PUSH_STATE NOTIFICATION_OPENED with the message in "pushMsg" and the notification's "pushNotifyId".
package com.huawei.android.pushagent.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.huawei.android.pushagent.PushReceiver;

import java.nio.charset.StandardCharsets;

public abstract class PushEventReceiver extends BroadcastReceiver {
    private static int notifyId;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if ("com.huawei.android.push.intent.REGISTRATION".equals(intent.getAction())) {
            onToken(context, new String(intent.getByteArrayExtra("device_token"), StandardCharsets.UTF_8), extras);
        } else if ("com.huawei.android.push.intent.RECEIVE".equals(intent.getAction())
                && intent.getBooleanExtra("notification", false)) {
            String text = new String(intent.getByteArrayExtra("pushMsg"), StandardCharsets.UTF_8);
            int id = ++notifyId;
            notify(context, id, text, new Intent("com.huawei.intent.action.PUSH_STATE")
                    .setPackage(context.getPackageName()).putExtra("event", PushReceiver.Event.NOTIFICATION_OPENED.name())
                    .putExtra("pushMsg", text).putExtra("pushNotifyId", id));
        } else if ("com.huawei.android.push.intent.RECEIVE".equals(intent.getAction())) {
            onPushMsg(context, intent.getByteArrayExtra("pushMsg"), extras);
        } else if (intent.hasExtra("event")) {
            onEvent(context, PushReceiver.Event.valueOf(intent.getStringExtra("event")), extras);
        }
    }

    /** Posts a notification with the app's icon and name; its tap sends the broadcast tap. */
    private static void notify(Context context, int id, String text, Intent tap) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel("hwpush", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, new NotificationCompat.Builder(context, "hwpush")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, tap,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
    }
}
