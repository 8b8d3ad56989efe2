/*
 * Lets library code answer an HTTP authentication challenge through the library's HttpAuthHandler
 * type while the platform handler does the work. Every override, including the Handler messaging
 * methods and equals, hashCode and toString, forwards to the platform handler given at
 * construction. Calling proceed with credentials or cancel therefore resolves the platform's
 * pending authentication request.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Message;

import com.iqiyi.falcon.webkit.HttpAuthHandler;

class HttpAuthHandlerAdapter extends HttpAuthHandler {
    private final android.webkit.HttpAuthHandler handler;

    public HttpAuthHandlerAdapter(android.webkit.HttpAuthHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean useHttpAuthUsernamePassword() {
        return handler.useHttpAuthUsernamePassword();
    }

    @Override
    public void cancel() {
        handler.cancel();
    }

    /**
     * The two strings are passed in this order as the username and the password for the challenge.
     */
    @Override
    public void proceed(String s, String s1) {
        handler.proceed(s,s1);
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
     * Handler.getMessageName exists only from API 14, so the annotation marks this override for
     * that level.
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

    /**
     * Scheduling is delegated, so the message goes through the platform handler's queue and is
     * dispatched there.
     */
    @Override
    public boolean sendMessageAtTime(Message message, long l) {
        return handler.sendMessageAtTime(message,l);
    }

    @Override
    public String toString() {
        return handler.toString();
    }
}
