/*
 * Wraps a platform ValueCallback so it can be passed wherever the library's ValueCallback is
 * expected, handing each received value straight to it unchanged.
 */
package com.iqiyi.falcon.system_webview;

import com.iqiyi.falcon.webkit.ValueCallback;

class PlatformValueCallbackWrapper<T> implements ValueCallback<T> {

    private final android.webkit.ValueCallback<T> callback;

    public PlatformValueCallbackWrapper(android.webkit.ValueCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onReceiveValue(T t) {
        callback.onReceiveValue(t);
    }
}
