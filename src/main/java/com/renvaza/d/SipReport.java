/*
 * Builds the parameter map for one signalling pingback sent under the "hysip" event name. It
 * copies the device identity and call context into fields, then into string keys that are handed
 * to PingBack through setParams.
 */
package com.renvaza.d;

import com.renvaza.common2.DeviceHelper;

import java.util.HashMap;
import java.util.Map;

public class SipReport extends PingBack {

    private String platform;
    private String deviceId;
    private String appVersion;
    private String deviceModel;
    private String network;
    private String resolution;
    private String action;
    private String connType;
    private String sdkVersion;
    private String user;
    private String callTime;
    private String networkDetail;
    private Map<String, String> params;

    public SipReport(DeviceHelper.Identity identity, String network, String resolution,
                     String action, String connType, String user, String callTime, String networkDetail) {
        super("hysip");
        this.platform = identity.platform;
        this.deviceId = identity.deviceId;
        this.appVersion = identity.appVersion;
        this.deviceModel = identity.deviceModel;
        this.network = network;
        this.resolution = resolution;
        this.action = action;
        this.connType = connType;
        this.sdkVersion = identity.sdkVersion;
        this.user = user;
        this.callTime = callTime;
        this.networkDetail = networkDetail;
        // buildParams reads the fields set above, so this call must stay after them. The map is
        // built only once.
        params = buildParams();
        super.setParams(params);
    }

    private Map<String ,String> buildParams(){
        Map<String, String> params = new HashMap<>();
        params.put("p1", platform);
        params.put("u", user);
        params.put("v", appVersion);
        params.put("dev", deviceModel);
        params.put("net", network);
        // The "res" key carries the resolution argument, which PeerStatsReporter fills with the
        // signalling result code "0" or "-1".
        params.put("res", resolution);
        params.put("act", action);
        params.put("ctype", connType);
        params.put("sv", sdkVersion);
        params.put("dev_id", deviceId);
        params.put("ctime", callTime);
        params.put("net_d", networkDetail);
        return params;
    }
}
