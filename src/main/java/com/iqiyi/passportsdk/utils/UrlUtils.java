/*
 * Appends the entries of a Bundle or Map to a URL as a UTF-8 form-encoded query string, in the
 * container's iteration order. For example, "a" with {x=1, y="z w"} gives "a?x=1&y=z+w". Only
 * whether the URL ends with "?" is checked, not whether it already contains a query.
 */
package com.iqiyi.passportsdk.utils;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class UrlUtils {
    private static final Integer ONE = 1;

    public static String appendBundle(String url, Bundle params) {
        if (!params.isEmpty() && !url.endsWith("?")) {
            url += "?";
        }
        if (params.isEmpty()) {
            url += "?";
        }
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (String key : params.keySet()) {
            // getString returns null for entries that are not Strings, so only String values carry
            // through.
            nvps.add(new BasicNameValuePair(key, params.getString(key)));
        }
        url += URLEncodedUtils.format(nvps, "UTF-8");
        return url;
    }

    public static String appendParams(String url, Map<String, String> params) {
        if (!params.isEmpty() && !url.endsWith("?")) {
            url += "?";
        }
        if (params.isEmpty()) {
            url += "?";
        }
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (String key : params.keySet()) {
            nvps.add(new BasicNameValuePair(key, params.get(key)));
        }
        url += URLEncodedUtils.format(nvps, "UTF-8");
        return url;
    }
}
