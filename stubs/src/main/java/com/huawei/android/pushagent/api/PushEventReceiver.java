// Stand-in for the Huawei push SDK, which no registry serves: the receiver the push service calls
// back. onReceive turns the push service's broadcast into the callbacks the app's receiver
// overrides: REGISTRATION with the token bytes in "device_token", RECEIVE with the message bytes
// in "pushMsg", PUSH_STATE with the PushReceiver.Event name in "event".
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

import java.nio.charset.StandardCharsets;

public abstract class PushEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if ("com.huawei.android.push.intent.REGISTRATION".equals(intent.getAction())) {
            onToken(context, new String(intent.getByteArrayExtra("device_token"), StandardCharsets.UTF_8), extras);
        } else if ("com.huawei.android.push.intent.RECEIVE".equals(intent.getAction())) {
            onPushMsg(context, intent.getByteArrayExtra("pushMsg"), extras);
        } else if (intent.hasExtra("event")) {
            onEvent(context, PushReceiver.Event.valueOf(intent.getStringExtra("event")), extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
    }
}
