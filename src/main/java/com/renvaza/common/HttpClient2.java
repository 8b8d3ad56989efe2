/*
 * Runs blocking HTTP GET, POST and file-upload calls through one shared OkHttp client, and builds
 * query strings. Each request method turns an optional header map into Headers and executes the
 * call on the calling thread. It returns the body text or a success flag, and it logs any failure
 * and reports it as null or false instead of throwing. Because execute() blocks, Android requires
 * these calls to run off the main thread, as DisasterRecoveryTask does from doInBackground.
 */
package com.renvaza.common;

import android.text.TextUtils;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClient2 {
    private static final MediaType formClientType = MediaType.parse("application/x-www-form-urlencoded");
    private static final MediaType jsonClientType = MediaType.parse("application/json");
    private static final MediaType octetClientType = MediaType.parse("application/octet-stream");
    /**
     * One client is shared by every call so its connections are pooled. Connect and write time out
     * after 10 seconds, reads after 30 seconds.
     */
    private static OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

    public enum RequestBodyType {
        URL_ENCODE,
        JSON,
        OCTET_STREAM
    }

    /**
     * A null map gives empty headers. add() appends entries, so each map entry becomes one header
     * line.
     */
    private static Headers buildHeaders(Map<String, String> headerMap) {
        Headers.Builder builder = new Headers.Builder();
        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                builder.add(key, headerMap.get(key));
            }
        }
        return builder.build();
    }

    private static MediaType mediaTypeFor(RequestBodyType requestBodyType) {
        // Both null and URL_ENCODE fall through to form encoding.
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

    /**
     * Returns the body text only for a 2xx status and null for anything else. The content type
     * comes from bodyType and defaults to form encoding.
     */
    public static String post(String url, String requestBody, RequestBodyType bodyType, Map<String, String> headerMap) {
        try {
            Request request = new Request.Builder().url(url).headers(buildHeaders(headerMap)).post(RequestBody.create(mediaTypeFor(bodyType), requestBody)).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // string() reads the whole body into memory and closes it.
                return response.body().string();
            }
            // The body is closed before throwing so the connection is released. The throw is
            // caught below and turned into a null result.
            response.body().close();
            throw new Exception("Unexpected code " + response);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same flow as post but without a body. A null header map is allowed and sends no extra
     * headers.
     */
    public static String get(String url, Map<String, String> headerMap) {
        try {
            Request request = new Request.Builder().url(url).headers(buildHeaders(headerMap)).get().build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().string();
            }
            response.body().close();
            throw new Exception("Unexpected code " + response);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Streams the file as octet-stream. It returns true only for status exactly 200, so a 201 or
     * 204 counts as failure.
     */
    public static boolean upload(String url, File file, Map<String, String> headerMap) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            Request request = new Request.Builder().url(url).headers(buildHeaders(headerMap)).post(RequestBody.create(octetClientType, file)).build();
            Response response = client.newCall(request).execute();
            // The body is never read, so it is closed at once, before the status check decides the
            // result.
            response.body().close();
            if (response.isSuccessful() && response.code() == 200) {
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

    /**
     * Appends each entry as key=value& with the value URL-encoded, and leaves a trailing
     * ampersand. A null or empty value gives just "key=". Keys are not encoded, and their order
     * follows the map's iteration. Example: "/p" with {a: "x y"} gives "/p?a=x+y&".
     */
    public static String buildUrl(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        // A '?' is added only when there are params and the URL does not already end with one. An
        // empty map returns the URL unchanged.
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
