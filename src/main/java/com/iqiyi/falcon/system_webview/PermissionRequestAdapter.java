/*
 * Exposes a platform web-content permission request through the library's PermissionRequest type.
 * The origin and the requested resources are read from the platform request, and grant or deny
 * answers it directly.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.TargetApi;
import android.net.Uri;

import com.iqiyi.falcon.webkit.PermissionRequest;

/**
 * Requires API 21, the level at which the platform PermissionRequest was added.
 */
@TargetApi(21)
class PermissionRequestAdapter extends PermissionRequest {
    private final android.webkit.PermissionRequest request;

    public PermissionRequestAdapter(android.webkit.PermissionRequest request) {
        this.request = request;
    }

    @Override
    public Uri getOrigin() {
        return request.getOrigin();
    }

    @Override
    public String[] getResources() {
        return request.getResources();
    }

    @Override
    public void grant(String[] strings) {
        request.grant(strings);
    }

    @Override
    public void deny() {
        request.deny();
    }
}
