/*
 * Builds Volley requests for JSON endpoints, tags each one with the caller's tag and adds it to
 * the shared queue from VolleyHelper, then turns the reply into one of three callback shapes: an
 * HttpResult for ResponseCallback, a string plus success flag for ResponseCallback2, or a raw
 * JSONObject for OnResponseJSONListener. Each queued method returns at once and its callback runs
 * later, when Volley delivers the reply. Failures in the HttpResult paths are split by
 * isNetworkProblem into a network code and a general request code. The tag given when sending is
 * what cancelRequests later matches to drop pending requests. httpPost is the one blocking path:
 * it uses Apache HttpClient and returns its result directly.
 */
package com.iqiyi.openqiju.http.request;

import android.content.Context;
import android.support.annotation.Nullable;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.iqiyi.openqiju.http.HttpResult;
import com.iqiyi.openqiju.http.volley.VolleyHelper;
import com.iqiyi.openqiju.utils.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestCanceller {

    /**
     * Log tag shared by every log line written from the callbacks below.
     */
    public static final String TAG = "QijuRequest";
    /**
     * Code put into HttpResult for any failure that isNetworkProblem rejects, such as a server
     * error status or a body that does not parse as JSON.
     */
    public static final String QIJU_REQUEST_ERROR_CODE = "ERROR001";
    /**
     * Code put into HttpResult for network, no-connection and timeout failures.
     */
    public static final String QIJU_NETWORK_ERROR_CODE = "NETWORK001";

    /**
     * Is network problem occur.
     *
     * @param error A volley error
     * @return True if you should handle it.
     */
    public static boolean isNetworkProblem(Object error) {
        // Any other object gives false, including null, a ServerError, a ParseError or an
        // AuthFailureError, so callers report those with the request error code.
        return (error instanceof NetworkError) || (error instanceof NoConnectionError) || (error instanceof TimeoutError);
    }

    /**
     * Sends a GET with no body. A null parsed reply reaches no callback at all, and a null
     * listener makes the request fire-and-forget with nothing logged.
     */
    public static void getRequest(Context context, String url, final String tag, @Nullable final ResponseCallback listener) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (null == response) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, Result is null.");
                        } else if (null != listener) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + response.toString());
                            listener.onResponse(new HttpResult(response));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != listener) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + error.toString());
                            // For example, a TimeoutError produces an HttpResult carrying
                            // NETWORK001, while a 500 reply (a ServerError) produces ERROR001.
                            if (RequestCanceller.isNetworkProblem(error)) {
                                listener.onResponse(new HttpResult(QIJU_NETWORK_ERROR_CODE, error.getMessage()));
                            } else {
                                listener.onResponse(new HttpResult(QIJU_REQUEST_ERROR_CODE, error.getMessage()));
                            }
                        }
                    }
                });


        // The tag lets cancelRequests drop this request, together with every other pending request
        // that shares the same tag.
        jsonRequest.setTag(tag);

        // Only queues the request, so the listener runs after this method has returned, never
        // inside it.
        VolleyHelper.getInstance(context).addToRequestQueue(jsonRequest);
    }

    /**
     * Same flow as getRequest but uses POST. The null JSON argument means the request carries no
     * body.
     */
    public static void postRequest(Context context, String url, final String tag, @Nullable final ResponseCallback listener) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (null == response) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, Result is null.");
                        } else if (null != listener) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + response.toString());
                            listener.onResponse(new HttpResult(response));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != listener) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + error.toString());
                            if (RequestCanceller.isNetworkProblem(error)) {
                                listener.onResponse(new HttpResult(QIJU_NETWORK_ERROR_CODE, error.getMessage()));
                            } else {
                                listener.onResponse(new HttpResult(QIJU_REQUEST_ERROR_CODE, error.getMessage()));
                            }
                        }
                    }
                });


        jsonRequest.setTag(tag);

        VolleyHelper.getInstance(context).addToRequestQueue(jsonRequest);
    }

    /**
     * Delegates with a null body, so this sends a POST with an empty body. A literal null listener
     * needs a cast to choose between this overload and the ResponseCallback2 one.
     */
    public static void sendRequest(Context context, String url, final String tag, @Nullable final ResponseCallback listener) {
        sendRequest(context, url, null, tag, listener);
    }

    /**
     * Routes to request(), which issues a GET rather than the POST used by the other sendRequest
     * overloads.
     */
    public static void sendRequest(Context context, String url, final String tag, @Nullable final ResponseCallback2 listener) {
        request(context, url, tag, listener);
    }

    /**
     * POSTs the form-encoded body (or nothing when it is null).
     */
    public static void sendRequest(Context context, String url, final String body, final String tag, @Nullable final ResponseCallback listener) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (null == response) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, Result is null.");
                        } else if (null != listener) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + response.toString());
                            listener.onResponse(new HttpResult(response));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != listener) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + error.toString());
                            if (RequestCanceller.isNetworkProblem(error)) {
                                listener.onResponse(new HttpResult(QIJU_NETWORK_ERROR_CODE, error.getMessage()));
                            } else {
                                listener.onResponse(new HttpResult(QIJU_REQUEST_ERROR_CODE, error.getMessage()));
                            }
                        }
                    }
                }) {
            // Replaces JsonRequest's JSON content type so that the server reads the body as form
            // fields.
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Encodes the body as UTF-8 to match the declared charset; for example, "a=1&b=2"
                // becomes those seven ASCII bytes. A null body returns null, so Volley sends no
                // body.
                return body == null ? null : body.getBytes(java.nio.charset.Charset.forName("utf-8"));
            }
        };

        jsonRequest.setTag(tag);

        VolleyHelper.getInstance(context).addToRequestQueue(jsonRequest);
    }

    /**
     * GETs a JSON array. The listener must be non-null, because both the success path and the
     * error path call it without checking.
     */
    public static void startForJSONArray(Context context, String url, final String tag, final ResponseCallback listener) {
        JsonArrayRequest jarrRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (null == response) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, Result is null.");
                        } else {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + response.toString());
                            listener.onResponse(new HttpResult(response));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + error.toString());
                        // Every failure, network or not, is reported with the code "-1" instead of
                        // the two codes defined above.
                        listener.onResponse(new HttpResult("-1", error.getMessage()));
                    }
                });

        jarrRequest.setTag(tag);

        VolleyHelper.getInstance(context).addToRequestQueue(jarrRequest);
    }

    /**
     * Blocks the calling thread for the whole exchange, so on Android it cannot run on the main
     * thread. It returns null whenever the status is not 200, the body is not a JSON object, or
     * any exception is thrown, since each catch below leaves httpResult unset.
     */
    public static HttpResult httpPost(String httpUrl, List<NameValuePair> params) {
        HttpResult httpResult = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(httpUrl);
            httppost.addHeader("User-Agent", "");
            // Form fields are percent-encoded using the gb2312 charset, not UTF-8.
            HttpEntity httpentity = new UrlEncodedFormEntity(params, "gb2312");
            httppost.setEntity(httpentity);
            HttpResponse response = httpclient.execute(httppost);
            // Only status 200 is parsed; a 201 or a 404 returns null just as a failure does.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(response.getEntity());
                // A non-JSON body throws JSONException here, which the final catch absorbs, so the
                // method returns null.
                JSONObject obj = new JSONObject(strResult);
                httpResult = new HttpResult(obj);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return httpResult;
    }

    /**
     * An empty list cancels nothing. Each tag cancels every queued or in-flight request whose tag
     * equals it, and cancelled requests get no callback from Volley.
     */
    public static void cancelRequests(Context context, List<String> tags) {
        for (String tag : tags) {
            VolleyHelper.getInstance(context).getRequestQueue().cancelAll(tag);
        }
    }

    /**
     * Callback for the HttpResult-based methods; it receives both successes and error results.
     */
    public interface ResponseCallback {
        void onResponse(HttpResult response);
    }

    /**
     * Receives the reply text with true, or the error text with false.
     */
    public interface ResponseCallback2 {
        void onResponse(String response, boolean success);
    }

    public interface OnResponseJSONListener {
        void onResponse(JSONObject response);
    }

    /**
     * GETs a JSON object. On success the listener gets the JSON text with true; on any failure it
     * gets error.toString() with false, whether or not isNetworkProblem matches.
     */
    public static void request(Context context, String url, final String tag, @Nullable final ResponseCallback2 listener) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (null == response) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, Result is null.");
                        } else if (null != listener) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + response.toString());
                            listener.onResponse(response.toString(), true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != listener) {
                            LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + error.toString());
                            if (RequestCanceller.isNetworkProblem(error)) {
                                listener.onResponse(error.toString(),false);
                            } else {
                                listener.onResponse(error.toString(), false);
                            }
                        }
                    }
                });


        jsonRequest.setTag(tag);

        VolleyHelper.getInstance(context).addToRequestQueue(jsonRequest);
    }

    /**
     * JSON-object request whose second constructor sends a JSONArray body as its string form.
     * Parsing is overridden to honour the reply's charset.
     */
    public static class IPLJsonRequest extends JsonRequest<JSONObject> {
        public IPLJsonRequest(String url, Response.Listener<JSONObject> listener,Response.ErrorListener errorListener) {
            super(Method.GET, url, (String)null, listener, errorListener);
        }
        public IPLJsonRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            Response result;
            try {
                // Uses the charset from the Content-Type header, falling back to UTF-8 when the
                // header names none.
                String je = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                // Keeps the cache headers so that Volley's cache can store and revalidate this
                // reply.
                result = Response.success(new JSONObject(je), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Parse failures become a ParseError, which Volley routes to the error listener
                // instead of the success listener.
                result = Response.error(new ParseError(e));
            } catch (JSONException jsonException) {
                result = Response.error(new ParseError(jsonException));
            }

            return result;
        }
    }

    /**
     * The listener must be non-null. On failure it still receives a JSONObject, holding the error
     * message under "msg"; when getMessage() is null, org.json's put removes the key, so the
     * listener gets an empty object.
     */
    public static void startForJSON(Context context, String url, final String tag, final OnResponseJSONListener listener) {
        Response.ErrorListener elis = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + error.toString());
                JSONObject json = new JSONObject();
                try {
                    json.put("msg", error.getMessage());
                } catch (JSONException e) {
                }
                listener.onResponse(json);
            }
        };
        Response.Listener<JSONObject> rsl = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (null == response) {
                    LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, Result is null.");
                } else {
                    LogUtil.logInfo(TAG, "[HTTP][Volley][" + tag + "] onResponse, " + response.toString());
                    listener.onResponse(response);
                }
            }
        };
        JsonRequest<JSONObject> jarrRequest = new IPLJsonRequest(url, rsl, elis);

        jarrRequest.setTag(tag);

        VolleyHelper.getInstance(context).addToRequestQueue(jarrRequest);
    }
}
