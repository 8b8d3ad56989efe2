/*
 * A Volley request whose result is the unparsed NetworkResponse, passed unchanged to the listener.
 * The optional body string is sent as bytes, and a successful response gets a cache entry built
 * from its headers. Volley runs parseNetworkResponse on a worker thread and deliverResponse on its
 * delivery thread.
 */
package com.iqiyi.passportsdk.network.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Request whose result is the whole network response (status, headers and body bytes), e.g. an image.
 */
public class RawRequest extends Request<NetworkResponse> {

    private final String body;
    private final Response.Listener<NetworkResponse> listener;

    public RawRequest(int method, String url, String body, Response.Listener<NetworkResponse> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public byte[] getBody() {
        // A null body sends no body. Otherwise the string is encoded with the platform default
        // charset.
        return body == null ? null : body.getBytes();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is always a success here; parseCacheHeaders builds the cache entry from the
        // response's caching headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
