/*
 * Presents the platform's file-chooser parameters through the library's FileChooserParams type.
 * Each value, and the chooser intent itself, is returned straight from the platform object given
 * at construction, so nothing is copied or cached here.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.TargetApi;
import android.content.Intent;

import com.iqiyi.falcon.webkit.WebChromeClient;

/**
 * Limited to API 21, the level at which the platform FileChooserParams class first appears.
 */
@TargetApi(21)
class FileChooserParamsAdapter extends WebChromeClient.FileChooserParams{
    private final android.webkit.WebChromeClient.FileChooserParams params;
    @Override
    public int getMode() {
        return params.getMode();
    }

    @Override
    public String[] getAcceptTypes() {
        return params.getAcceptTypes();
    }

    @Override
    public boolean isCaptureEnabled() {
        return params.isCaptureEnabled();
    }

    @Override
    public CharSequence getTitle() {
        return params.getTitle();
    }

    @Override
    public String getFilenameHint() {
        return params.getFilenameHint();
    }

    @Override
    public Intent createIntent() {
        return params.createIntent();
    }

    public FileChooserParamsAdapter(android.webkit.WebChromeClient.FileChooserParams params) {
        this.params = params;
    }
}
