package com.renvaza.common;

import android.text.TextUtils;

import e.aa;
import e.ab;
import e.s;
import e.v;
import e.w;
import e.z;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClient2 {
    private static final v formClientType = v.a("application/x-www-form-urlencoded");
    private static final v jsonClientType = v.a("application/json");
    private static final v octetClientType = v.a("application/octet-stream");
    private static w client = new w.a_2().a(10L, TimeUnit.SECONDS).c(10L, TimeUnit.SECONDS).b(30L, TimeUnit.SECONDS).a();

    public enum RequestBodyType {
        URL_ENCODE,
        JSON,
        OCTET_STREAM
    }

    private static s buildHeaders(Map<String, String> headerMap) {
        s.a_2 builder = new s.a_2();
        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                builder.a(key, headerMap.get(key));
            }
        }
        return builder.a();
    }

    private static v mediaTypeFor(RequestBodyType requestBodyType) {
        if (requestBodyType == null) {
            return formClientType;
        }
        switch (requestBodyType) {
            case JSON:
                return jsonClientType;
            case OCTET_STREAM:
                return octetClientType;
            default:
                return formClientType;
        }
    }

    public static String get(String url) {
        return get(url, null);
    }

    public static String post(String url, String requestBody, RequestBodyType bodyType, Map<String, String> headerMap) {
        try {
            z request = new z.a_2().a(url).a(buildHeaders(headerMap)).a(aa.a(mediaTypeFor(bodyType), requestBody)).b();
            ab response = client.a(request).a();
            if (response.c()) {
                return response.g().e();
            }
            throw new Exception("Unexpected code " + response);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String get(String url, Map<String, String> headerMap) {
        try {
            z request = new z.a_2().a(url).a(buildHeaders(headerMap)).a().b();
            ab response = client.a(request).a();
            if (response.c()) {
                return response.g().e();
            }
            throw new Exception("Unexpected code " + response);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean upload(String url, File file, Map<String, String> headerMap) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            z request = new z.a_2().a(url).a(buildHeaders(headerMap)).a(aa.a(octetClientType, file)).b();
            ab response = client.a(request).a();
            if (response.c() && response.b() == 200) {
                return true;
            }
            throw new Exception("Unexpected code " + response);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String buildUrl(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        if (!(params.isEmpty() || url.endsWith("?"))) {
            url = url + "?";
        }
        StringBuilder stringBuilder = new StringBuilder(url);
        for (String key : params.keySet()) {
            stringBuilder.append(key);
            stringBuilder.append("=");
            if (!TextUtils.isEmpty(params.get(key))) {
                String value = params.get(key);
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                stringBuilder.append(value);
            }
            stringBuilder.append("&");
        }
        return stringBuilder.toString();
    }
}
