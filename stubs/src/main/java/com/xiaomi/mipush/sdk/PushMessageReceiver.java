// Stand-in for the Xiaomi push SDK (MiPush), which no registry serves: the receiver the push service
// calls back. onReceive turns the push service's broadcast into the callbacks the app's receiver
// overrides: a command result (extras "command", "commandArguments", "resultCode"), a message
// (extra "content"; "clicked" when the user tapped its notification, action MESSAGE_ARRIVED for a
// notification message, which it shows as a notification whose tap sends the "clicked" broadcast,
// else a pass-through message).
package com.xiaomi.mipush.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    private static int notifyId;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("command")) {
            MiPushCommandMessage command = new MiPushCommandMessage(intent.getStringExtra("command"),
                    intent.getStringArrayListExtra("commandArguments"), intent.getLongExtra("resultCode", 0));
            onCommandResult(context, command);
            if ("register".equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            return;
        }
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("content"));
        if (intent.getBooleanExtra("clicked", false)) {
            onNotificationMessageClicked(context, message);
        } else if (MESSAGE_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);   // the app clears its earlier notifications
            notify(context, ++notifyId, message.getContent(), new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                    .setPackage(context.getPackageName()).putExtra("content", message.getContent())
                    .putExtra("clicked", true));
        } else {
            onReceivePassThroughMessage(context, message);
        }
    }

    /** Posts a notification with the app's icon and name; its tap sends the broadcast tap. */
    private static void notify(Context context, int id, String text, Intent tap) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel("mipush", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, new NotificationCompat.Builder(context, "mipush")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, tap,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
