/*
 * On any broadcast, creates a WeChat API instance and registers the app id with it.
 */
package com.iqiyi.openqiju.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享的自定义接收机制
 */
public class WechatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new instance is made for each broadcast and is not kept.
        final IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }
}
