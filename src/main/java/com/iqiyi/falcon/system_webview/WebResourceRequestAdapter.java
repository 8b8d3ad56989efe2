/*
 * Exposes a system WebResourceRequest through the library's WebResourceRequest interface; each
 * getter reads straight from the wrapped request, so nothing is cached.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;

import com.iqiyi.falcon.webkit.WebResourceRequest;

import java.util.Map;

/**
 * The other getters are unguarded, so this wrapper must only be built on API 21 or later.
 */
@TargetApi(21)
class WebResourceRequestAdapter implements WebResourceRequest {
    /***
     * 系统的WebResourceRequest
     * */
    private final android.webkit.WebResourceRequest request;

    WebResourceRequestAdapter(android.webkit.WebResourceRequest request) {
        this.request = request;
    }

    @Override
    public Uri getUrl() {
        return request.getUrl();
    }

    @Override
    public boolean isForMainFrame() {
        return request.isForMainFrame();
    }

    @Override
    public boolean hasGesture() {
        return request.hasGesture();
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return request.getRequestHeaders();
    }

    @Override
    public boolean isRedirect() {
        // The platform isRedirect exists only from API 24 (N); below that the short-circuit skips
        // the call and reports false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect();
    }
}
