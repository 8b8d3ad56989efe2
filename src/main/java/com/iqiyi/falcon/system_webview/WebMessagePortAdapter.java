/*
 * Exposes a system WebMessagePort through the library's WebMessagePort type, carrying only the
 * string data of each message across in either direction. Every operation runs only on API 23 (M)
 * or later; on older systems the calls silently do nothing. Callbacks set on the port are wrapped
 * so the library callback is given this adapter as its port.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;

import com.iqiyi.falcon.webkit.WebMessage;
import com.iqiyi.falcon.webkit.WebMessagePort;

@TargetApi(23)
class WebMessagePortAdapter extends WebMessagePort {
    /***
     * 系统的WebMessagePort
     * */
    private final android.webkit.WebMessagePort platformPort;

    public WebMessagePortAdapter(android.webkit.WebMessagePort webMessage) {
        this.platformPort = webMessage;
    }

    @Override
    public void postMessage(WebMessage message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the data string is copied into the platform message.
            android.webkit.WebMessage webMessage = new android.webkit.WebMessage(message.getData());
            platformPort.postMessage(webMessage);
        }
    }

    @Override
    public void close() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            platformPort.close();
        }
    }

    @Override
    public void setWebMessageCallback(final WebMessageCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Replaces any callback set before; incoming platform messages are rebuilt as library
            // messages from their data.
            this.platformPort.setWebMessageCallback(new android.webkit.WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(android.webkit.WebMessagePort port, android.webkit.WebMessage message) {
                    // Reports this adapter rather than the platform port, so the client sees the
                    // object it registered on.
                    callback.onMessage(WebMessagePortAdapter.this, new WebMessage(message.getData()));
                }
            });
        }
    }

    @Override
    public void setWebMessageCallback(final WebMessageCallback callback, Handler handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same wrapping as above, but the system delivers messages on the given handler's
            // thread.
            this.platformPort.setWebMessageCallback(new android.webkit.WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(android.webkit.WebMessagePort port, android.webkit.WebMessage message) {
                    callback.onMessage(WebMessagePortAdapter.this, new WebMessage(message.getData()));
                }
            }, handler);
        }
    }
}
