/*
 * Call metadata for one QoS log; the caller fills the public fields, and getString renders them as
 * a comma-joined fragment.
 */
package com.iqiyi.hydra.qos;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppInfo {
    public static final String PeerCall = "peercall";
    public static final String GroupCall = "groupcall";
    public static final String QijuCall = "qijucall";

    public String callType;
    public String role;
    public String startTime;
    public String callerUid;
    public String calleeUid;
    public String selfUid;

    public AppInfo()
    {
        // The start time is fixed once, at construction.
        SimpleDateFormat sdfName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
        startTime = sdfName.format(new Date());
    }

    /**
     * The order is callType, role, callerUid, calleeUid, startTime; selfUid is left out, and an
     * unset field prints as "null".
     */
    public String getString() {
        String outputStr = "";
        outputStr += callType + ",";
        outputStr += role + ",";
        outputStr += callerUid + ",";
        outputStr += calleeUid + ",";
        outputStr += startTime;
        return outputStr;
    }
}
