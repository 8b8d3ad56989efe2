/*
 * Wraps a library ValueCallback as a platform ValueCallback so platform APIs can deliver their
 * asynchronous results to library code unchanged.
 */
package com.iqiyi.falcon.system_webview;

import android.webkit.ValueCallback;

class ValueCallbackWrapper<T> implements ValueCallback<T> {
    private final com.iqiyi.falcon.webkit.ValueCallback<T> callback;

    public ValueCallbackWrapper(com.iqiyi.falcon.webkit.ValueCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onReceiveValue(T t) {
        callback.onReceiveValue(t);
    }
}
