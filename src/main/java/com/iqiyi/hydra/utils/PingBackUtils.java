/*
 * Sends pingback reports. doPingBack picks an endpoint from the entity's type, turns the entity's
 * map into a URL-encoded query with appendParams, and runs the HTTP GET on a new thread so the
 * caller does not wait on the network. The class is a lazily created singleton whose only state is
 * the instance and the isDebug switch.
 */
package com.iqiyi.hydra.utils;

import com.iqiyi.hydra.pingback.BaseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.bradarex.apprtc.util.LogUtil;

public class PingBackUtils {
    private static PingBackUtils instance;
    private static boolean isDebug = false;

    public static PingBackUtils getInstance() {
        if (instance == null) {
            instance = new PingBackUtils();
        }
        return instance;
    }

    private PingBackUtils() {

    }

    /**
     * @param entity 传递的参数
     */
    public void doPingBack(BaseEntity entity) {
        // The audio and video hydata types share one endpoint. An unknown type is logged and
        // dropped before the map is checked.
        String type = entity.getType();
        Map<String, String> entityMap = entity.getEntityMap();
        String url;

        switch (type) {
            case "hysip":
                url = Cons.HYSIP_PINGBACK_SERVER_TEST;
                // Each case starts from the test URL and switches to the production URL while
                // isDebug is false. isDebug is declared false and nothing in this class changes
                // it.
                if (!isDebug) {
                    url = Cons.HYSIP_PINGBACK_SERVER;
                }
                break;
            case "hyice":
                url = Cons.HYICE_PINGBACK_SERVER_TEST;
                if (!isDebug) {
                    url = Cons.HYICE_PINGBACK_SERVER;
                }
                break;
            case "hydata_audio":
                url = Cons.HYDATA_PINGBACK_SERVER_TEST;
                if (!isDebug) {
                    url = Cons.HYDATA_PINGBACK_SERVER;
                }
                break;
            case "hydata_video":
                url = Cons.HYDATA_PINGBACK_SERVER_TEST;
                if (!isDebug) {
                    url = Cons.HYDATA_PINGBACK_SERVER;
                }
                break;
            default:
                LogUtil.LogE(Cons.VideoLogName, "not define entity.");
                return;
        }

        // A null map drops the report, whereas an empty map is still sent, to the bare base URL.
        if (entityMap == null) {
            LogUtil.LogE(Cons.VideoLogName, "[" + type + "] No pingback datas.");
            return;
        }

        final String finalUrl = appendParams(url, entityMap);

        LogUtil.LogD(Cons.VideoLogName, "[" + type + "] pingback url : " + finalUrl);

        // Each report gets its own thread. Only a non-null result is logged, and the caller learns
        // nothing of the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpUtils.doGetRequestForString(finalUrl);
                if (result != null) {
                    L.i("[" + type + "] pingback send successful.");
                }
            }
        }).start();
    }

    /**
     * Adds "?" only when there are parameters and the base does not already end with one. It then
     * appends key=value pairs joined by "&" in the map's iteration order. For example, base
     * .../hysip with {a: 1, b: "x y"} gives .../hysip?a=1&b=x+y.
     */
    private String appendParams(String baseUrl, Map<String, String> params) {
        if (params == null) {
            return baseUrl;
        }

        if (!params.isEmpty() && !baseUrl.endsWith("?")) {
            baseUrl += "?";
        }

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>();
        Set<String> keySet = params.keySet();
        for (String key : keySet) {
            String value = params.get(key);
            apiParams.add(new BasicNameValuePair(key, value));
        }

        String encodeParams = URLEncodedUtils.format(apiParams, HTTP.UTF_8);

        baseUrl = baseUrl + encodeParams;

        return baseUrl;
    }
}
