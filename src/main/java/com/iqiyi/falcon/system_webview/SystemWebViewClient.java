/*
 * Bridges Android's system WebView callbacks to a falcon WebViewClient, so code written against
 * the falcon API can drive a platform WebView. Each override calls the matching falcon method and
 * passes the falcon WebView fixed at construction in place of the platform view argument.
 * Requests, errors, SSL handlers, client-certificate requests and HTTP-auth handlers are wrapped
 * in adapter objects before being passed on. Resource responses are copied field by field between
 * the platform and falcon response types, in both directions. Values returned by the falcon client
 * are handed straight back to the platform.
 */
package com.iqiyi.falcon.system_webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.iqiyi.falcon.webkit.WebView;

/**
 * Forwards system WebView callbacks to a falcon WebViewClient, passing the falcon WebView instead.
 */
@SuppressWarnings("deprecation")
class SystemWebViewClient extends WebViewClient {
    /**
     * Receives every forwarded callback; it is final, so one instance serves one client for its
     * whole life.
     */
    private final com.iqiyi.falcon.webkit.WebViewClient client;
    /**
     * Handed to the client on every callback; the platform view argument of each override is
     * ignored.
     */
    private final WebView webView;

    public SystemWebViewClient(WebView webView, com.iqiyi.falcon.webkit.WebViewClient client) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void onReceivedLoginRequest(android.webkit.WebView view, String realm, String account, String args) {
        client.onReceivedLoginRequest(webView, realm, account, args);
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        // The falcon client's answer decides navigation: true keeps the platform from loading the
        // URL itself, and false lets the load proceed.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        client.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        client.onPageFinished(webView, url);
    }

    @Override
    public void onLoadResource(android.webkit.WebView view, String url) {
        client.onLoadResource(webView, url);
    }

    @Override
    public void onPageCommitVisible(android.webkit.WebView view, String url) {
        client.onPageCommitVisible(webView, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
        // A null result means the client did not intercept, and returning null lets the platform
        // load the resource itself; otherwise the falcon response is converted with
        // toSystemResponse.
        com.iqiyi.falcon.webkit.WebResourceResponse response = client.shouldInterceptRequest(webView, url);
        if(response != null) {
            return toSystemResponse(response);
        }

        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        // Works like the URL-only overload, but the platform request is wrapped in
        // WebResourceRequestAdapter so the client receives a falcon request type.
        com.iqiyi.falcon.webkit.WebResourceResponse response = client.shouldInterceptRequest(webView, new WebResourceRequestAdapter(request));
        if(response != null) {
            return toSystemResponse(response);
        }

        return null;
    }

    @Override
    public void onTooManyRedirects(android.webkit.WebView view, Message cancelMsg, Message continueMsg) {
        client.onTooManyRedirects(webView, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        client.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
        client.onReceivedError(webView, new WebResourceRequestAdapter(request), new WebResourceErrorAdapter(error));
    }

    @Override
    public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Builds a falcon response from the platform error response, copying MIME type, encoding,
        // body stream and headers so the client can inspect the failed reply.
        com.iqiyi.falcon.webkit.WebResourceResponse response = new com.iqiyi.falcon.webkit.WebResourceResponse(
            errorResponse.getMimeType(),
            errorResponse.getEncoding(),
            errorResponse.getData());

        response.setResponseHeaders(errorResponse.getResponseHeaders());

        String reasonPhrase = errorResponse.getReasonPhrase();
        // An absent reason phrase is replaced so the status code is still set. For example, a 404
        // reply with an empty phrase reaches the client as 404 "Unknown reason".
        if(reasonPhrase == null || reasonPhrase.isEmpty()) {
            reasonPhrase = "Unknown reason";
        }

        response.setStatusCodeAndReasonPhrase(errorResponse.getStatusCode(), reasonPhrase);

        client.onReceivedHttpError(webView, new WebResourceRequestAdapter(request), response);
    }

    @Override
    public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
        client.onFormResubmission(webView, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
        client.doUpdateVisitedHistory(webView, url, isReload);
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
        // Only the handler is wrapped; the platform SslError object is passed to the client
        // unchanged.
        client.onReceivedSslError(webView, new SslErrorHandlerAdapter(handler), error);
    }

    @Override
    public void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request) {
        client.onReceivedClientCertRequest(webView, new ClientCertRequestAdapter(request));
    }

    @Override
    public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandlerAdapter(handler), host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event) {
        return client.shouldOverrideKeyEvent(webView, event);
    }

    @Override
    public void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event) {
        client.onUnhandledKeyEvent(webView, event);
    }

    @Override
    public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
        client.onScaleChanged(webView, oldScale, newScale);
    }

    /**
     * Copies a falcon response into a platform WebResourceResponse: MIME type, encoding and data
     * stream first, then headers, then status and reason phrase. A null input yields null, which
     * the platform reads as no interception.
     */
    static WebResourceResponse toSystemResponse(com.iqiyi.falcon.webkit.WebResourceResponse response) {
        if(response == null) {
            return null;
        }

        WebResourceResponse r = new WebResourceResponse(
            response.getMimeType(),
            response.getEncoding(),
            response.getData());

        r.setResponseHeaders(response.getResponseHeaders());

        String reasonPhrase = response.getReasonPhrase();
        // The platform's setStatusCodeAndReasonPhrase throws IllegalArgumentException for a null
        // or empty reason phrase, so a placeholder is used instead. For example, a 200 response
        // with no phrase becomes 200 "Unknown reason".
        if(reasonPhrase == null || reasonPhrase.isEmpty()) {
            reasonPhrase = "Unknown reason";
        }

        r.setStatusCodeAndReasonPhrase(response.getStatusCode(), reasonPhrase);
        return r;
    }
}
