/*
 * Wraps three kinds of Volley requests (a GET expecting JSON, a POST sending a string body, and a
 * GET returning raw bytes) and turns each success or failure into an ApiResponse passed to one
 * Callback. Each method builds its request with anonymous success and error listeners, tags it
 * with the caller's tag and adds it to the shared RequestManager queue. The callback therefore
 * runs later, when Volley delivers the result, not during the call. Failures are sorted into
 * "NETWORK001" or "ERROR001" using isNetworkError plus a message check that differs per method. A
 * null callback means every result is dropped after logging.
 */
package com.iqiyi.passportsdk.network;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.iqiyi.passportsdk.model.ApiResponse;
import com.iqiyi.passportsdk.network.volley.request.RawRequest;
import com.iqiyi.passportsdk.utils.Logger2;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class HttpHelper {

    /**
     * Takes Object, so any value can be tested; null or any other type yields false.
     */
    public static boolean isNetworkError(Object error) {
        return error instanceof NetworkError || error instanceof NoConnectionError || error instanceof TimeoutError;
    }

    /**
     * Sends a GET with no JSON body; the parsed JSONObject is wrapped in ApiResponse on success.
     */
    public static void requestJson(Context context, String url, final String tag, final Callback callback) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null JSON result is only logged, and the callback is not invoked, so the
                // caller receives nothing in that case.
                if (response == null) {
                    Logger2.logInfo("PPRequest", "[Passport][HTTP][Volley][" + tag + "] onResponse, Result is null.");
                    return;
                }
                if (callback == null) {
                    return;
                }

                Logger2.logInfo("PPRequest", "[Passport][HTTP][Volley][" + tag + "] onResponse, " + response.toString());
                callback.onResult(new ApiResponse(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback == null) {
                    return;
                }
                Logger2.logInfo("PPRequest", "[Passport][HTTP][Volley][" + tag + "] onResponse, " + error.toString());
                // A message containing "JSONException" is also mapped to NETWORK001, so a body
                // that fails to parse as JSON reaches the caller with the same code as a
                // connectivity failure rather than ERROR001.
                if (isNetworkError(error) || (error.getMessage() != null && error.getMessage().contains("JSONException"))) {
                    callback.onResult(new ApiResponse("NETWORK001",error.getMessage()));
                } else {
                    callback.onResult(new ApiResponse("ERROR001",error.getMessage()));
                }
            }
        });
        // The tag is what the queue matches when requests are cancelled by tag, and it also labels
        // every log line of this request.
        request.setTag(tag);
        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * POSTs the body string through StringPostRequest and hands the decoded response text to
     * ApiResponse; these log lines omit the [Passport] prefix used by the other two methods.
     */
    public static void requestString(Context context, String url, String body, final String tag, final Callback callback) {
        Request<String> request = new StringPostRequest(url, body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response == null) {
                    Logger2.logInfo("PPRequest", "[HTTP][Volley][" + tag + "] onResponse, Result is null.");
                    return;
                }
                if (callback == null) {
                    return;
                }
                Logger2.logInfo("PPRequest", "[HTTP][Volley][" + tag + "] onResponse, " + response);
                callback.onResult(new ApiResponse(response));
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback == null) {
                    return;
                }
                Logger2.logInfo("PPRequest", "[HTTP][Volley][" + tag + "] onResponse, " + error.toString());
                // Here the extra message check is "UnknownHostException" instead of JSON parsing,
                // so an error whose message names a failed host lookup is reported as NETWORK001.
                if (isNetworkError(error) || (error.getMessage() != null && error.getMessage().contains("UnknownHostException"))) {
                    callback.onResult(new ApiResponse("NETWORK001",error.getMessage()));
                } else {
                    callback.onResult(new ApiResponse("ERROR001",error.getMessage()));
                }
            }
        });
        request.setTag(tag);
        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * GETs the raw response so that the body bytes and headers can be inspected and routed by
     * Content-Type.
     */
    public static void requestRaw(Context context, String url, final String tag, final Callback callback) {
        RawRequest request = new RawRequest(Request.Method.GET, url, null, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                if (response == null) {
                    Logger2.logInfo("PPRequest", "[Passport][HTTP][Volley][" + tag + "] onResponse, Result is null.");
                    return;
                }
                if (callback == null) {
                    return;
                }
                // The header is looked up by the exact key "Content-Type"; a missing header
                // becomes "" so both checks below simply fail.
                String contentType = response.headers.get("Content-Type");
                if (contentType == null) {
                    contentType = "";
                }
                // A JPEG body is passed on as bytes under VCODE_BITMAP001, and an HTML body is
                // decoded as UTF-8 text under VCODE_TEXT001. Any other content type produces no
                // callback at all, only the log line below.
                if (contentType.contains("image/jpeg")) {
                    callback.onResult(new ApiResponse("VCODE_BITMAP001",response.data));
                } else if (contentType.contains("text/html")) {
                    try {
                        callback.onResult(new ApiResponse("VCODE_TEXT001",new String(response.data, "UTF8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                Logger2.logInfo("PPRequest", "[Passport][HTTP][Volley][" + tag + "] onResponse, " + response.data.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback == null) {
                    return;
                }
                Logger2.logInfo("PPRequest", "[Passport][HTTP][Volley][" + tag + "] onResponse, " + error.toString());
                // Unlike the other two methods, only the error type decides the code here, with no
                // check of the message.
                if (isNetworkError(error)) {
                    callback.onResult(new ApiResponse("NETWORK001",error.getMessage()));
                } else {
                    callback.onResult(new ApiResponse("ERROR001",error.getMessage()));
                }
            }
        });
        request.setTag(tag);
        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * Receives every outcome of a request, success or error, as a single ApiResponse.
     */
    public interface Callback {
        void onResult(ApiResponse apiResponse);
    }

    /**
     * A Volley request that always uses POST, sends the given body as is, and decodes the response
     * bytes as a string.
     */
    private static class StringPostRequest extends Request<String> {

        /**
         * Must be non-null, because getBody calls getBytes on it when Volley writes the request.
         */
        private String body;
        private Response.Listener<String> listener;

        public StringPostRequest(String url, String body, Response.Listener<String> listener,
                                 Response.ErrorListener errListener) {
            super(Method.POST, url, errListener);
            this.listener = listener;
            this.body = body;
        }

        protected void notifyListener(String content) {
            listener.onResponse(content);
        }

        @Override
        protected void deliverResponse(String response) {
            notifyListener(response);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the response's Content-Type header, with Volley's default
                // when none is given; parseCacheHeaders builds the cache entry from the same
                // headers.
                return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers)),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // An unknown charset becomes a ParseError, which goes to the error listener and is
                // reported as ERROR001 unless its message names UnknownHostException.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        public byte[] getBody() {
            // Encoded with the platform default charset; getBodyContentType is not overridden, so
            // Volley's default form-encoded content type is sent.
            return body.getBytes();
        }
    }
}
