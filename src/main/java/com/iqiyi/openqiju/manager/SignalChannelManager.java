/*
 * Sets up the process-wide RTC signal channel for the signed-in user. Each call to
 * createSignalChannel rewrites the shared RtcConfig singleton with the current user's app id, uid,
 * token and cookie, and sets HydraApiProvider as its api. The channel and its SIP client are built
 * only on the first call and are returned unchanged afterwards. getSignalChannel returns null
 * until createSignalChannel has run once.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;

import com.renvaza.api.RtcConfig;
import com.renvaza.api.RtcSignalChannel;
import com.renvaza.sip.channel.SipChannelImpl;
import com.renvaza.sip.factory.ChannelFactory;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.utils.LogUtil;

public class SignalChannelManager {
    private static String TAG = "SignalChannelManager";
    private static RtcSignalChannel signalChannel;

    /**
     * getUserInfo() is read several times without a null check, so a user object must exist before
     * this is called.
     */
    public synchronized static RtcSignalChannel createSignalChannel(Context context) {
        RtcConfig rtcConfig = RtcConfig.getInstance();
        rtcConfig.setSipEnabled(false);
        rtcConfig.setDebugEnabled(true);
        rtcConfig.setAppId(String.valueOf(QijuApp.getUserInfo().getAppId()));
        rtcConfig.setUid(String.valueOf(QijuApp.getUserInfo().getUserId()));
        rtcConfig.setToken(QijuApp.getUserInfo().getToken());
        rtcConfig.setAuthCookie(QijuApp.getUserInfo().getAuthCookie());
        rtcConfig.setSessionMode("1");
        rtcConfig.setAuthToken(QijuApp.getUserInfo().getToken());
        rtcConfig.setCallTimeout(-1L);
        rtcConfig.setGroupCallEnabled(true);

        rtcConfig.setSignalUid(StorageManager.getInstance().getDeviceId());
        rtcConfig.setMcuServerUrl("http://conference.example:3001/");
        rtcConfig.setQijuHostUrl("http://app-host.example");
        rtcConfig.setApi(HydraApiProvider.getInstance().getApi());
        LogUtil.logInfo(TAG, "RTCSignalChannel config: sessionMode = " + rtcConfig.getSessionMode()
                + ", mcuServerUrl = " + rtcConfig.getMcuServerUrl()
                + ", qijuHostUrl = " + rtcConfig.getQijuHostUrl()
                + ", appId = " + rtcConfig.getAppId()
                + ", uid = " + rtcConfig.getUid());


        // The application context is stored instead of the caller's context, so a calling Activity
        // is not kept alive by the config or the channel.
        rtcConfig.setContext(context.getApplicationContext());

        // After the first call, a later call still refreshes RtcConfig but keeps the SIP client
        // built with the first call's app id and device id.
        if (signalChannel == null) {
            SipChannelImpl channel = ChannelFactory.createBuilder(context.getApplicationContext())
                    .setAppId(String.valueOf(QijuApp.getUserInfo().getAppId()))
                    .setServerUrl("http://signal.example/SipIpServer/getIp")
                    .setFixedServerIp("203.0.113.10")
                    .setDeviceId(StorageManager.getInstance().getDeviceId())
                    .setConnectTimeout(10 * 1000L)
                    .setResponseTimeout(30 * 1000L)
                    .build();

            // The SIP client is attached before the channel is published in the static field and
            // returned.
            signalChannel = new RtcSignalChannel(context.getApplicationContext());
            signalChannel.setSipClient(channel);
        }

        return signalChannel;
    }

    public synchronized static RtcSignalChannel getSignalChannel() {
        return signalChannel;
    }
}
