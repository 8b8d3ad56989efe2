package com.iqiyi.falcon.webkit;

import android.content.pm.PackageInfo;

/**
 * Stand-in for the falcon web engine's provider factory, a browser engine that is not to be had
 * here. No falcon engine is ever loaded in this process (the system WebView serves), so there is
 * no loaded package, and there is no provider to reload.
 */
public final class WebViewFactory {
    public static PackageInfo getLoadedPackageInfo() {
        return null;
    }

    public static void updateProvider() {
    }
}
