/*
 * Forwards the library's SslErrorHandler calls to the platform SslErrorHandler given at
 * construction, so proceed or cancel settles the platform's pending decision on the SSL error. The
 * Handler messaging methods and equals, hashCode and toString are forwarded as well, so message
 * dispatch and identity are those of the platform handler.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Message;

import com.iqiyi.falcon.webkit.SslErrorHandler;

class SslErrorHandlerAdapter extends SslErrorHandler {
    private final android.webkit.SslErrorHandler handler;

    /**
     * The constructor is package-private, so these adapters can only be created from within this
     * package.
     */
    SslErrorHandlerAdapter(android.webkit.SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void proceed() {
        handler.proceed();
    }

    @Override
    public void cancel() {
        handler.cancel();
    }

    @Override
    public void dispatchMessage(Message message) {
        handler.dispatchMessage(message);
    }

    @Override
    public boolean equals(Object obj) {
        return handler.equals(obj);
    }

    @Override
    public void handleMessage(Message message) {
        handler.handleMessage(message);
    }

    /**
     * Handler.getMessageName is available only from API 14, so this override is marked for that
     * level.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public String getMessageName(Message message) {
        return handler.getMessageName(message);
    }

    @Override
    public int hashCode() {
        return handler.hashCode();
    }

    @Override
    public boolean sendMessageAtTime(Message message, long l) {
        return handler.sendMessageAtTime(message,l);
    }

    @Override
    public String toString() {
        return handler.toString();
    }
}
