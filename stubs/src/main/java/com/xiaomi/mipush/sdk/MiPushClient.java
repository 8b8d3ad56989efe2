// Stand-in for the Xiaomi push SDK (MiPush), which no registry serves: a push service. There is no
// push server here, so registering reaches no service and no registration result arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void unregisterPush(Context context) {
    }
}
