package com.renvaza.common;

import android.text.TextUtils;

/**
 * The one setting through which the SDK reads the server addresses it names (SIP server IPs, the
 * SIP alloc URL, the switch and log servers): the system property "renvaza.server", a host or
 * host:port. Unset, every address stays the code's own value; set (tests set 127.0.0.1:port), each
 * named address points at that host.
 */
public class ServerOverride {
    public static final String PROPERTY = "renvaza.server";

    /** A server IP the code names, or the set host; an empty value stays empty. */
    public static String host(String ip) {
        String server = System.getProperty(PROPERTY);
        return TextUtils.isEmpty(ip) || TextUtils.isEmpty(server) ? ip : server;
    }

    /** A server URL the code names, with its scheme, host and port replaced by http://host. */
    public static String url(String url) {
        String server = System.getProperty(PROPERTY);
        // A URL without "://" is returned unchanged.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(server) || !url.contains("://")) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        return "http://" + server + (end < 0 ? "" : url.substring(end));
    }
}
