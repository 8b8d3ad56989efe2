/*
 * Asks the Huawei push agent to request a push token for the app.
 */
package com.iqiyi.huaweipush;

import android.content.Context;

import com.huawei.android.pushagent.api.PushManager;

public class HuaweiPushHelper {

    public static void requestPushToken(Context mContext){
        PushManager.requestToken(mContext);
    }

}
