/*
 * Wraps the Huawei push agent's PushManager with static helpers for token requests and tag
 * management, plus two instance toggles for message reception. Each tag call passes the context
 * straight through, catches PushException and only logs it. Callers therefore learn of a failure
 * only through getTag, which then returns null.
 */
package com.iqiyi.huaweipush;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.pushagent.api.PushException;
import com.huawei.android.pushagent.api.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HuaweiPushManager {
    private static final String TAG = "HuaweiPushManager";

    /**
     * This call returns no token.
     */
    public static void requestToken(Context context) {
        PushManager.requestToken(context);
    }

    public static void addTag(Context context, String key, String value) {
        Map<String, String> tagsMap = new HashMap<>();
        // If key or value is null or empty, the pair is skipped and setTags still runs with an
        // empty map.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            tagsMap.put(key, value);
        }
        try {
            PushManager.setTags(context, tagsMap);
        } catch (PushException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static Map<String, String> getTag(Context context) {
        // Stays null when getTags throws, so callers must treat a null map as the failure case.
        Map<String, String> tagMaps = null;
        try {
            tagMaps = PushManager.getTags(context);
        } catch (PushException e) {
            Log.e(TAG, e.toString());
        }

        return tagMaps;
    }

    public static void deleteTag(Context context, String key) {
        // The key goes into a one-element list exactly as given, without the emptiness check that
        // addTag applies.
        List<String> keys = new ArrayList<>();
        keys.add(key);
        try {
            PushManager.deleteTags(context, keys);
        } catch (PushException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * 透传消息开关
     *
     * @param context
     * @param enable
     */
    public void enablePassThroughMessage(Context context, boolean enable) {
        PushManager.enableReceiveNormalMsg(context, enable);
    }

    /**
     * 通知消息开关
     *
     * @param context
     * @param enable
     */
    public void enableNotificationMessage(Context context, boolean enable) {
        PushManager.enableReceiveNotifyMsg(context, enable);
    }

}
