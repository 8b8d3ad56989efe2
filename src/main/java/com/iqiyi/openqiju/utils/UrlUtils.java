/*
 * Appends URL-encoded query parameters to a base URL, from either a Bundle or a String map, with
 * the same logic in both overloads.
 */
package com.iqiyi.openqiju.utils;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class UrlUtils {

    private static final Integer DEFAULT_FLAG = 1;

    public static String appendQuery(String baseUrl, Bundle params) {

        if (!params.isEmpty() && !baseUrl.endsWith("?")) {
            baseUrl += "?";
        }
        if (params.isEmpty()) {
            baseUrl += "?";
        }

        List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
        Set<String> ks = params.keySet();
        for (String k : ks) {
            // getString yields null for a value that is not a String.
            String v = params.getString(k);
            param.add(new BasicNameValuePair(k, v));
        }

        return baseUrl + URLEncodedUtils.format(param, HTTP.UTF_8);
    }

    public static String appendQuery(String baseUrl, Map<String, String> params) {

        if (!params.isEmpty() && !baseUrl.endsWith("?")) {
            baseUrl += "?";
        }
        if (params.isEmpty()) {
            baseUrl += "?";
        }

        List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
        Set<String> ks = params.keySet();
        for (String k : ks) {
            String v = params.get(k);
            param.add(new BasicNameValuePair(k, v));
        }

        return baseUrl + URLEncodedUtils.format(param, HTTP.UTF_8);
    }

}
