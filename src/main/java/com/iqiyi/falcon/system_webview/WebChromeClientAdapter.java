/*
 * Relays every system WebChromeClient callback to a library WebChromeClient, reporting the library
 * WebView held here in place of the platform view the system passes in. Platform callback objects
 * such as custom-view, quota, geolocation, JS dialog results, permission requests and value
 * callbacks are wrapped in adapters first, so the client answers the system through the library's
 * own interfaces. Whatever the client returns is handed back to the system unchanged. The three
 * nested classes at the end are such wrappers: each keeps the platform object and relays its
 * single call to it.
 */
package com.iqiyi.falcon.system_webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import com.iqiyi.falcon.webkit.WebView;

class WebChromeClientAdapter extends WebChromeClient {
    /**
     * Library view reported to the client on every view-related callback; fixed at construction.
     */
    private final WebView webView;
    /**
     * Receives every forwarded call; it is not null-checked, so a null client throws on the first
     * callback.
     */
    private final com.iqiyi.falcon.webkit.WebChromeClient client;

    public WebChromeClientAdapter(WebView webView, com.iqiyi.falcon.webkit.WebChromeClient client) {
        this.webView = webView;
        this.client = client;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        client.onProgressChanged(webView, newProgress);
    }

    @Override
    public void onReceivedTitle(android.webkit.WebView view, String title) {
        client.onReceivedTitle(webView, title);
    }

    @Override
    public void onReceivedIcon(android.webkit.WebView view, Bitmap icon) {
        client.onReceivedIcon(webView, icon);
    }

    @Override
    public void onReceivedTouchIconUrl(android.webkit.WebView view, String url, boolean precomposed) {
        client.onReceivedTouchIconUrl(webView, url, precomposed);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The platform View to show is not forwarded; the client only gets the library view and a
        // fresh wrapper whose onCustomViewHidden reaches the system callback.
        client.onShowCustomView(webView, new CustomViewCallbackAdapter(callback));
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // Same as the overload above, with the requested orientation passed through untouched.
        client.onShowCustomView(webView, requestedOrientation, new CustomViewCallbackAdapter(callback));
    }

    @Override
    public void onHideCustomView() {
        client.onHideCustomView();
    }

    @Override
    public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The Message is passed as is; the boolean tells the system whether the client will create
        // the new window.
        return client.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onRequestFocus(android.webkit.WebView view) {
        client.onRequestFocus(webView);
    }

    @Override
    public void onCloseWindow(android.webkit.WebView window) {
        // The closing platform window is ignored and the library view held here is reported
        // instead.
        client.onCloseWindow(webView);
    }

    @Override
    public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
        // A new JsResultAdapter is built around the platform result for each dialog; the returned
        // boolean tells the system whether the client handles the dialog itself.
        return client.onJsAlert(webView, url, message, new JsResultAdapter(result));
    }

    @Override
    public boolean onJsConfirm(android.webkit.WebView view, String url, String message, JsResult result) {
        return client.onJsConfirm(webView, url, message, new JsResultAdapter(result));
    }

    @Override
    public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return client.onJsPrompt(webView, url, message, defaultValue, new JsPromptResultAdapter(result));
    }

    @Override
    public boolean onJsBeforeUnload(android.webkit.WebView view, String url, String message, JsResult result) {
        return client.onJsBeforeUnload(webView, url, message, new JsResultAdapter(result));
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // The system updater is wrapped in QuotaUpdaterAdapter, so a client's updateQuota call
        // goes straight back to the system.
        client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, new QuotaUpdaterAdapter(quotaUpdater));
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        client.onReachedMaxAppCacheSize(requiredStorage, quota, new QuotaUpdaterAdapter(quotaUpdater));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // GeolocationCallbackAdapter relays the client's invoke(origin, allow, retain) to the
        // system callback unchanged.
        client.onGeolocationPermissionsShowPrompt(origin, new GeolocationCallbackAdapter(callback));
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        client.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // A new PermissionRequestAdapter is made for each call.
        client.onPermissionRequest(new PermissionRequestAdapter(request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // This wrapper is a different instance from the one handed out in onPermissionRequest, so
        // the client cannot match a cancel to its request by identity.
        client.onPermissionRequestCanceled(new PermissionRequestAdapter(request));
    }

    @Override
    public boolean onJsTimeout() {
        return client.onJsTimeout();
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // Older overload: the raw text, line and source are forwarded as they are, with no
        // ConsoleMessage built.
        client.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Maps the platform level onto the library enum case by case, e.g. a WARNING message
        // becomes MessageLevel.WARNING.
        com.iqiyi.falcon.webkit.ConsoleMessage.MessageLevel messageLevel;
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                messageLevel = com.iqiyi.falcon.webkit.ConsoleMessage.MessageLevel.DEBUG;
                break;
            case ERROR:
                messageLevel = com.iqiyi.falcon.webkit.ConsoleMessage.MessageLevel.ERROR;
                break;
            case LOG:
                messageLevel = com.iqiyi.falcon.webkit.ConsoleMessage.MessageLevel.LOG;
                break;
            case TIP:
                messageLevel = com.iqiyi.falcon.webkit.ConsoleMessage.MessageLevel.TIP;
                break;
            case WARNING:
                messageLevel = com.iqiyi.falcon.webkit.ConsoleMessage.MessageLevel.WARNING;
                break;
            // Any level not listed above is reported as DEBUG.
            default:
                messageLevel = com.iqiyi.falcon.webkit.ConsoleMessage.MessageLevel.DEBUG;
                break;
        }
        // Copies text, source id and line number out of the platform message into a new library
        // message with the mapped level.
        com.iqiyi.falcon.webkit.ConsoleMessage message = new com.iqiyi.falcon.webkit.ConsoleMessage(consoleMessage.message(), consoleMessage.sourceId(),
                consoleMessage.lineNumber(), messageLevel);
        // True tells the system the client handled the message.
        return client.onConsoleMessage(message);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return client.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return client.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        // The system callback is wrapped so the client can deliver the visited URLs through a
        // library ValueCallback.
        client.getVisitedHistory(new PlatformValueCallbackWrapper<String[]>(callback));
    }

    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The parameter shadows the field, so this.webView is needed to report the library view;
        // the file-path callback and chooser params are both wrapped for the client.
        return client.onShowFileChooser(this.webView, new PlatformValueCallbackWrapper<Uri[]>(filePathCallback), new FileChooserParamsAdapter(fileChooserParams));
    }

    /**
     * Relays the client's onCustomViewHidden to the system callback it wraps.
     */
    private static final class CustomViewCallbackAdapter implements com.iqiyi.falcon.webkit.WebChromeClient.CustomViewCallback {
        private final CustomViewCallback callback;

        private CustomViewCallbackAdapter(CustomViewCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onCustomViewHidden() {
            callback.onCustomViewHidden();
        }
    }

    /**
     * Relays updateQuota, with the byte count unchanged, to the system updater.
     */
    private static final class QuotaUpdaterAdapter implements com.iqiyi.falcon.webkit.WebStorage.QuotaUpdater {
        private final WebStorage.QuotaUpdater updater;

        private QuotaUpdaterAdapter(WebStorage.QuotaUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void updateQuota(long quotaInBytes) {
            updater.updateQuota(quotaInBytes);
        }
    }

    /**
     * Relays the client's geolocation answer to the system callback.
     */
    private static final class GeolocationCallbackAdapter implements com.iqiyi.falcon.webkit.GeolocationPermissions.Callback {
        private final GeolocationPermissions.Callback callback;

        private GeolocationCallbackAdapter(GeolocationPermissions.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            callback.invoke(origin, allow, retain);
        }
    }
}
