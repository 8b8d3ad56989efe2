/*
 * Sends fire-and-forget statistics reports. report maps a PingBack's name to a server path and
 * builds a GET URL from its parameters with HttpClient2. It then issues the request on a new
 * thread and logs only a success. Unknown names and missing parameters are logged and dropped, and
 * useTestServer selects between two hosts.
 */
package com.renvaza.common2;

import com.renvaza.core.log.Logger2;
import com.renvaza.common.HttpClient2;
import com.renvaza.d.PingBack;

import java.util.Map;

public class PingBackSender {

    private static PingBackSender instance = null;

    private static boolean useTestServer = false;

    private PingBackSender() {
    }

    public static PingBackSender getInstance() {
        if (null == instance)
            instance = new PingBackSender();
        return instance;
    }

    public void report(final PingBack pb) {
        final String name = pb.getName();
        final Map<String, String> arguments = pb.getParams();

        String tmp = null;
        // Names are matched case-sensitively, and the audio and video entries share one endpoint;
        // a null name makes the switch throw NullPointerException.
        switch(name) {
            case "hydata_audio":
            case "hydata_video":
                tmp = "/v5/ypt/hydata";
                break;
            case "hyice":
                tmp = "/v5/ypt/hyice";
                break;
            case "hysip":
                tmp = "/v5/ypt/hysip";
                break;
            default:
                Logger2.error("VideoConf", "PingBackUtils", "not define entity.");
                return;
        }

        // The check comes after the name lookup, so an unknown name is reported even when the
        // parameters are also missing.
        if (null == arguments) {
            Logger2.error("VideoConf", "PingBackUtils", "[" + name + "] No pingback datas.");
            return;
        }

        final String url;
        if(useTestServer)
            url = "http://10.121.48.93" + tmp;
        else
            url = "http://msg.example" + tmp;

        final String fullUrl = HttpClient2.buildUrl(url, arguments);
        Logger2.debug("VideoConf", "PingBackUtils", "[" + name + "] pingback url : " + fullUrl);
        Logger2.debug("Sip", "PingBackUtils", "[" + name + "] pingback url : " + fullUrl);
        // Each report starts a new thread, so the caller never waits on the network; a null body
        // is ignored, with no retry and no error log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String body = HttpClient2.get(fullUrl);
                if (null != body) {
                    Logger2.debug("VideoConf", "PingBackUtils", "[" + name + "] pingback success : " + fullUrl);
                    Logger2.debug("Sip", "PingBackUtils", "[" + name + "] pingback success : " + fullUrl);
                }
            }
        }).start();
    }
}
