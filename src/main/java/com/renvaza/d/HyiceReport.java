/*
 * Builds the report named "hyice" from device identity fields and call values and turns them into
 * a flat string map that it hands to PingBack during construction. The constructor copies each
 * value into a field once, and buildParams reads those fields, so the map holds the values exactly
 * as passed.
 */
package com.renvaza.d;

import com.renvaza.common2.DeviceHelper;

import java.util.HashMap;
import java.util.Map;

public class HyiceReport extends PingBack {

    private String p1;
    private String dev_id;
    private String v;
    private String dev;
    private String net;
    private String type;
    private String ctype;
    private String res;
    private String time; // connect delay, ms
    private String u;
    private String sv;
    private String roomid; // room
    private String ctime;
    private String net_d;
    private String con_time; // call duration, s
    private String ecode; // errorcode
    private Map<String, String> params;

    /**
     * Parameters map to fields by position: the fourth becomes res, the sixth ctype and the
     * eleventh net_d, so CallPingBack's "0"/"-1" outcome lands in res, its pingUrl in ctype and
     * its user id in net_d.
     */
    public HyiceReport(DeviceHelper.Identity identity, String type, String net, String res, String connectDelay,
                       String ctype, String callId, String callRoomId,
                       String startDelay, String callDuration, String netDetail, String errCodeStr) {

        super("hyice");

        this.p1 = identity.platform;
        this.dev_id = identity.deviceId;
        this.v = identity.appVersion;
        this.dev = identity.deviceModel;
        this.net = net;
        this.type = type;
        this.ctype = ctype;
        this.res = res;
        this.time = connectDelay;
        this.u = callId;
        this.sv = identity.sdkVersion;
        this.roomid = callRoomId;
        this.ctime = startDelay;
        this.con_time = callDuration;
        this.net_d = netDetail;
        this.ecode = errCodeStr;
        this.params = buildParams();
        super.setParams(this.params);
    }

    private Map<String, String> buildParams() {
        // A HashMap keeps null values as entries and has no fixed key order. With CallPingBack's
        // "0" for a connected call, ecode is left out, so its "000" is never sent.
        Map<String, String> param = new HashMap<>();

        param.put("p1", this.p1);
        param.put("u", this.u);
        param.put("v", this.v);
        param.put("dev", this.dev);
        param.put("net", this.net);

        param.put("type", this.type);
        param.put("res", this.res);
        param.put("time", this.time);
        param.put("ctype", this.ctype);
        param.put("sv", this.sv);
        param.put("dev_id", this.dev_id);
        param.put("ctime", this.ctime);
        param.put("net_d", this.net_d);
        param.put("roomid", this.roomid);
        param.put("con_time", this.con_time);

        // the error code is only sent when the result is not "0"
        if (!"0".equals(this.res))
            param.put("ecode", this.ecode);

        return param;
    }
}
