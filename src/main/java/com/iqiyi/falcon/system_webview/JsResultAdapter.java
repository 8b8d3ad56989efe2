/*
 * Routes the answer to a JavaScript dialog from the library's JsResult type to the platform result
 * it wraps.
 */
package com.iqiyi.falcon.system_webview;

import com.iqiyi.falcon.webkit.JsResult;

class JsResultAdapter extends JsResult {
    private final android.webkit.JsResult result;

    public JsResultAdapter(android.webkit.JsResult result) {
        // Null is passed up because confirm and cancel are overridden to act on the platform
        // result.
        super(null);
        this.result = result;
    }

    @Override
    public final void cancel() {
        result.cancel();
    }

    @Override
    public final void confirm() {
        result.confirm();
    }
}
