/*
 * Groups app-wide constants: device brand names with their numeric types, a push intent extra key,
 * message codes, server error codes and paired test and production server URLs.
 */
package com.iqiyi.openqiju.constant;

public class Constants {
    public static final String BRAND_XIAOMI = "Xiaomi";
    public static final String BRAND_HUAWEI = "Huawei";
    public static final String EXTRA_IS_PUSH = "isPush";

    public static final int TYPE_XIAOMI = 1;
    public static final int TYPE_HUAWEI = 2;

    /**
     * Message codes run consecutively from 0x100: push message 256, token 257, notification click
     * 258, tag/LBS 259.
     */
    public static final int RECEIVE_PUSH_MSG = 0x100;
    public static final int RECEIVE_TOKEN_MSG = 0x101;
    public static final int RECEIVE_NOTIFY_CLICK_MSG = 0x102;
    public static final int RECEIVE_TAG_LBS_MSG = 0x103;

    /**
     * Error codes are strings, so match them with equals against the returned code.
     */
    public static final String ERR_CODE_INVALID_AUTHCOOKIE = "206";
    public static final String ERR_CODE_INVALID_PHONENUM = "207";
    public static final String ERR_CODE_INVALID_AUTHCODE = "208";
    public static final String ERR_CODE_FREQUENT_AUTHCODE = "209";

    public static final String SIP_CLUSTER_URL_TEST = "http://203.0.113.10:8080/SipIpServer/getIp";
    public static final String SIP_CLUSTER_URL = "http://sipcluster.example/SipIpServer/getIp";

    /* mcu调度服务器 */
    public static final String MCU_SERVER_URL = "http://mcu.example:3001/";
    public static final String MCU_SERVER_URL_TEST = "http://203.0.113.11:3001/";
}
