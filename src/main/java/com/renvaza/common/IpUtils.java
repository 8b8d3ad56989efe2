package com.renvaza.common;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Checks that a server's reply is a literal IP address.
 */
public class IpUtils {
    public static boolean isIpv4(String address) {
        // A null address gives false instead of reaching InetAddressUtils.
        return address != null && InetAddressUtils.isIPv4Address(address);
    }

    public static boolean isIpv6(String address) {
        return address != null && InetAddressUtils.isIPv6Address(address);
    }

    /**
     * A host name matches neither check.
     */
    public static boolean isIpAddress(String address) {
        return isIpv4(address) || isIpv6(address);
    }
}
