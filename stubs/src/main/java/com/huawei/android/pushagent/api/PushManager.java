// Stand-in for the Huawei push SDK, which no registry serves: a push service. There is no push
// server here: no token arrives, and the tags are kept on the device only.
package com.huawei.android.pushagent.api;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushManager {
    private static final Map<String, String> tags = new HashMap<>();

    public static void requestToken(Context context) {
    }

    public static synchronized void setTags(Context context, Map<String, String> newTags) throws PushException {
        tags.putAll(newTags);
    }

    public static synchronized Map<String, String> getTags(Context context) throws PushException {
        return new HashMap<>(tags);
    }

    public static synchronized void deleteTags(Context context, List<String> keys) throws PushException {
        tags.keySet().removeAll(keys);
    }

    public static void enableReceiveNormalMsg(Context context, boolean enable) {
    }

    public static void enableReceiveNotifyMsg(Context context, boolean enable) {
    }
}
