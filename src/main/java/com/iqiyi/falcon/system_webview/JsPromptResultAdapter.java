/*
 * Routes the answer to a JavaScript prompt from the library's JsPromptResult type to the platform
 * result. Confirming with text, confirming without text, or cancelling resolves the page's prompt.
 */
package com.iqiyi.falcon.system_webview;

import com.iqiyi.falcon.webkit.JsPromptResult;

class JsPromptResultAdapter extends JsPromptResult {
    private final android.webkit.JsPromptResult result;

    public JsPromptResultAdapter(android.webkit.JsPromptResult result) {
        // The superclass gets null because the answer methods overridden here act on the platform
        // result instead.
        super(null);
        this.result = result;
    }

    @Override
    public void confirm(String s) {
        result.confirm(s);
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
