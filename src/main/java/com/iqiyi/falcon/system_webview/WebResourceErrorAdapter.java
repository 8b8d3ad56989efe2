/*
 * Exposes a system WebResourceError through the library's WebResourceError type, reading the code
 * and description from it on each call.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.TargetApi;

import com.iqiyi.falcon.webkit.WebResourceError;

/**
 * No version check here: the platform type only exists from API 23, so instances must only be
 * built there.
 */
@TargetApi(23)
class WebResourceErrorAdapter extends WebResourceError {
    /***
     * 系统的WebResourceError
     * */
    private final android.webkit.WebResourceError platformError;

    WebResourceErrorAdapter(android.webkit.WebResourceError platformError) {
        this.platformError = platformError;
    }

    @Override
    public int getErrorCode() {
        return platformError.getErrorCode();
    }

    @Override
    public CharSequence getDescription() {
        return platformError.getDescription();
    }
}
