/*
 * Drives a WeChat share with no WeChat present. The test registers a package named com.tencent.mm,
 * calls ShareUtils.shareToWechat and decodes the started intent back into the SDK's
 * SendMessageToWX.Req to check the scene, URL, title, description and thumbnail size. It then
 * builds WeChat's reply as a Resp bundle, sends it to the app through MMessageActV2 and runs
 * WXEntryActivity on the resulting intent, expecting the success toast and the activity to finish.
 */
package com.iqiyi.openqiju.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.activity.MeetingsTest;
import com.iqiyi.openqiju.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With WeChat installed, the contacts' WeChat invite goes to WeChat as the SDK's send-message
 * request, and WeChat's answer, delivered through the SDK's channel, shows in WXEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilsWechatTest {

    @Test
    public void aWechatInviteIsAnSdkRequestAndWechatsAnswerShowsInWXEntryActivity() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registers the package so the SDK finds WeChat installed and starts it.
        shadowOf(app.getPackageManager()).installPackage(wechat);

        // as ContactViewHolder's invite item calls it
        ShareUtils.shareToWechat(app, app.getString(R.string.qiju_invite_new_title),
                app.getString(R.string.qiju_invite_new_message), app.getString(R.string.qiju_conf_web_url),
                app.getResources().getDrawable(R.mipmap.qiju_icon_108_108));

        Intent toWechat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
        // The Req constructor reads the request's fields back from the extras the SDK wrote.
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWechat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(app.getString(R.string.qiju_conf_web_url), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(app.getString(R.string.qiju_invite_new_title), req.message.title);
        assertEquals(app.getString(R.string.qiju_invite_new_message), req.message.description);
        // The drawable must become a non-empty thumbnail within the SDK's byte limit.
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= WXMediaMessage.THUMB_LENGTH_LIMIT);

        // WeChat answers the request through the SDK's channel, which opens the app's .wxapi.WXEntryActivity
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // Copying the transaction ties the answer to the request it replies to.
        resp.transaction = req.transaction;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token"); // the mark handleIntent reads
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = toWechat.getStringExtra("_mmessage_content"); // only its checksum is checked
        args.bundle = answer;
        // send must report success before the intent it started for the app is read.
        assertTrue(MMessageActV2.send(app, args));

        Intent toApp = shadowOf(app).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, toApp).setup().get();
        // Drains the main looper so work WXEntryActivity queued, such as the toast, has run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.qiju_wechat_success), MeetingsTest.latestToast());
        assertTrue(entry.isFinishing());
    }
}
