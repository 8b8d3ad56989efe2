/*
 * Adapts the wrapper WebView's provider interface onto a real android.webkit.WebView, the
 * ProxyWebView, which the constructor creates and which is added as a child of the wrapper. Most
 * calls go straight to that child. Wrapper-side callback types are wrapped in small static
 * adapters so that system callbacks reach the wrapper's listeners. Layout of the wrapper itself
 * (setLayoutParams, setFrame) goes to the wrapper's own base class through PrivateAccess instead
 * of to the child. The child is added by attachWebView, which runs from onAttachedToWindow or
 * loadUrl(String), and is removed in onDetachedFromWindow. Calls that need a newer platform level
 * check Build.VERSION first and skip, or return null or false, below it.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsoluteLayout;

import com.iqiyi.falcon.utils.InvokeHelper;
import com.iqiyi.falcon.webkit.DownloadListener;
import com.iqiyi.falcon.webkit.ValueCallback;
import com.iqiyi.falcon.webkit.WebBackForwardList;
import com.iqiyi.falcon.webkit.WebChromeClient;
import com.iqiyi.falcon.webkit.WebMessage;
import com.iqiyi.falcon.webkit.WebMessagePort;
import com.iqiyi.falcon.webkit.WebSettings;
import com.iqiyi.falcon.webkit.WebView;
import com.iqiyi.falcon.webkit.WebViewClient;
import com.iqiyi.falcon.webkit.WebViewProvider;
import com.iqiyi.falcon.webkit.WebViewRenderProcess;
import com.iqiyi.falcon.webkit.WebViewRenderProcessClient;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Executor;

class SystemWebViewProvider implements WebViewProvider, WebViewProvider.ScrollDelegate, WebViewProvider.ViewDelegate {
    /**
     * The system WebView that does the actual work. It is created once in the constructor and
     * reused for the provider's whole life, including across detach and reattach.
     */
    private final ProxyWebView proxyWebView;
    /**
     * Reaches the wrapper's own base-class implementations. setLayoutParams and setFrame use it so
     * the wrapper's layout is kept apart from the child's.
     */
    private final WebView.PrivateAccess privateAccess;
    /**
     * The wrapper view. It is the parent that proxyWebView is added to and removed from, and it is
     * also handed to the client and listener adapters so that callbacks report the wrapper rather
     * than the child.
     */
    private final WebView webView;
    /**
     * True while proxyWebView is a child of webView. It stops a second addView, which Android
     * rejects with IllegalStateException when the view already has a parent.
     */
    private boolean attached = false;

    /**
     * Exposes the underlying system view to callers that need android.webkit APIs with no wrapper
     * equivalent.
     */
    public android.webkit.WebView getProxyWebView(){
        return this.proxyWebView;
    }

    /**
     * The system callback is implemented raw, so the received Object is cast to String. This fits
     * its two users, evaluateJavascript and saveWebArchive, which both deliver strings. A
     * non-String value would throw ClassCastException at the cast.
     */
    private static final class ValueCallbackAdapter implements android.webkit.ValueCallback {
        private final ValueCallback<String> callback;

        @Override
        public void onReceiveValue(Object value) {
            deliverValue((String) value);
        }

        private ValueCallbackAdapter(ValueCallback<String> callback) {
            this.callback = callback;
        }

        public void deliverValue(String value) {
            this.callback.onReceiveValue(value);
        }

    }

    /**
     * Built only from insertVisualStateCallback after its API 23 check. The request id is passed
     * through unchanged, so a caller matching on id 7 receives 7.
     */
    @TargetApi(23)
    private static final class VisualStateCallbackAdapter extends android.webkit.WebView.VisualStateCallback {
        private final WebView.VisualStateCallback callback;

        @Override
        public void onComplete(long requestId) {
            callback.onComplete(requestId);
        }

        private VisualStateCallbackAdapter(WebView.VisualStateCallback callback) {
            this.callback = callback;
        }

    }

    /**
     * Passes find results through untouched. For example, a first match of three arrives as
     * activeMatchOrdinal 0, numberOfMatches 3, with isDoneCounting as the system reports it.
     */
    @TargetApi(16)
    private static final class FindListenerAdapter implements android.webkit.WebView.FindListener {
        private final WebView.FindListener listener;

        @Override
        public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
            listener.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
        }

        private FindListenerAdapter(WebView.FindListener listener) {
            this.listener = listener;
        }

    }

    /**
     * Forwards all five download parameters in the same order, so contentLength and mimetype reach
     * the wrapper's listener exactly as the system supplied them.
     */
    private static final class DownloadListenerAdapter implements android.webkit.DownloadListener {
        private final DownloadListener listener;

        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            this.listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        }

        private DownloadListenerAdapter(DownloadListener listener) {
            this.listener = listener;
        }

    }

    /**
     * Holds the wrapper view as well as the listener, because the system callback names the child
     * view and the wrapper's listener must be given the wrapper instead.
     */
    private static final class PictureListenerAdapter implements android.webkit.WebView.PictureListener {
        final WebView webView;
        private final WebView.PictureListener listener;

        @Override
        public void onNewPicture(android.webkit.WebView view, Picture picture) {
            // The system-supplied view argument is ignored in favour of the stored wrapper; only
            // the Picture is passed on.
            listener.onNewPicture(webView, picture);
        }

        private PictureListenerAdapter(WebView webView, WebView.PictureListener listener) {
            this.listener = listener;
            this.webView = webView;
        }
    }

    // System WebView exposing the protected super implementations to the provider
    private class ProxyWebView extends android.webkit.WebView {
        final WebView.PrivateAccess privateAccess;

        public ProxyWebView(Context context, WebView.PrivateAccess privateAccess) {
            super(context);
            this.privateAccess = privateAccess;
        }

        /**
         * The View compute*Scroll* methods are protected. These public wrappers let the provider's
         * ScrollDelegate methods read the base implementations from outside the subclass.
         */
        public int verticalScrollRange() {
            return super.computeVerticalScrollRange();
        }

        public int verticalScrollOffset() {
            return super.computeVerticalScrollOffset();
        }

        public int verticalScrollExtent() {
            return super.computeVerticalScrollExtent();
        }

        public int horizontalScrollRange() {
            return super.computeHorizontalScrollRange();
        }

        public int horizontalScrollOffset() {
            return super.computeHorizontalScrollOffset();
        }

        /**
         * Calls the base onConfigurationChanged directly. The provider's onConfigurationChanged
         * routes here.
         */
        public void superConfigurationChanged(Configuration configuration) {
            super.onConfigurationChanged(configuration);
        }

        public boolean superDragEvent(DragEvent event) {
            return super.onDragEvent(event);
        }

        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        }

        /**
         * The argument is not used; the result is always the system view's own Handler from the
         * base getHandler.
         */
        public Handler superGetHandler(Handler originalHandler) {
            return super.getHandler();
        }

        /**
         * Like superGetHandler, it ignores the passed view and returns whatever the base findFocus
         * reports for the child's subtree.
         */
        public View superFindFocus(View originalFocused) {
            return super.findFocus();
        }
    }

    /**
     * Builds the child with the wrapper's Context. The AbsoluteLayout params (-1, -1, 0, 0) mean
     * MATCH_PARENT width and height placed at x 0, y 0, so the child fills the wrapper. The child
     * is not yet added; that waits for attachWebView.
     */
    SystemWebViewProvider(WebView webView, WebView.PrivateAccess privateAccess) {
        this.webView = webView;
        this.privateAccess = privateAccess;
        proxyWebView = new ProxyWebView(this.webView.getContext(), privateAccess);
        this.proxyWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(-1, -1, 0, 0));
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // shouldDelayChildPressedState exists from API 14. Below that the provider answers false
        // without consulting the child.
        if (Build.VERSION.SDK_INT >= 14) {
            return this.proxyWebView.shouldDelayChildPressedState();
        }
        return false;
    }

    @Override
    public ViewDelegate getViewDelegate() {
        return this;
    }

    @Override
    public ScrollDelegate getScrollDelegate() {
        return this;
    }

    @Override
    public void setOverScrollMode(int mode) {
        this.proxyWebView.setOverScrollMode(mode);
    }

    @Override
    public void setScrollBarStyle(int style) {
        this.proxyWebView.setScrollBarStyle(style);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Applies the params to the wrapper through its base class. The child keeps the
        // fill-parent params set in the constructor, so it follows the wrapper's size.
        privateAccess.super_setLayoutParams(layoutParams);
    }

    @Override
    public boolean performLongClick() {
        return proxyWebView.performLongClick();
    }

    @Override
    public void init(Map<String, Object> javaScriptInterfaces, boolean privateBrowsing) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Goes through superConfigurationChanged so the base implementation runs, rather than a
        // possibly overridden onConfigurationChanged on the child.
        this.proxyWebView.superConfigurationChanged(newConfig);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return this.proxyWebView.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return this.proxyWebView.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.proxyWebView.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.proxyWebView.onKeyUp(keyCode, event);
    }

    // Adds the system WebView as a child of the wrapper WebView only once
    private void attachWebView() {
        // Both onAttachedToWindow and loadUrl(String) call here, so whichever runs first adds the
        // child and the second finds attached already true and does nothing.
        if (!attached) {
            attached = true;
            webView.addView(proxyWebView);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Adds the child if loadUrl(String) has not already done so.
        attachWebView();
    }

    @Override
    public void onDetachedFromWindow() {
        // Clears the flag before removing the child, so a later attach or loadUrl(String) adds it
        // again. For example: attach adds it, detach removes it, and a second attach adds it back.
        attached = false;
        webView.removeView(proxyWebView);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    @Override
    public boolean setFrame(int left, int top, int right, int bottom) {
       // Sets the wrapper's own frame through its base class. The child is not resized here; its
       // MATCH_PARENT params govern its size when laid out.
       return  privateAccess.super_setFrame(left, top, right, bottom);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        proxyWebView.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return proxyWebView.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key dispatch, unlike the motion events above, is forwarded to the child, and its handled
        // flag is returned.
        return proxyWebView.dispatchKeyEvent(event);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       // Logs both raw measure specs at error level under the tag WebViewPSI. No measured
       // dimension is set in this method.
       Log.e("WebViewPSI", "onMeasure " + widthMeasureSpec + " " + heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        // When the child itself asks for a rectangle, false is returned so the child is not asked
        // to bring itself on screen within itself. Requests naming any other view are forwarded to
        // the child.
        if (child == proxyWebView) {
            return false;
        }
        return proxyWebView.requestChildRectangleOnScreen(child, rect, immediate);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.proxyWebView.setBackgroundColor(color);
    }

    @TargetApi(11)
    @Override
    public void setLayerType(int layerType, Paint paint) {
        // View.setLayerType exists from API 11. Below that the call is dropped and the paint is
        // not applied.
        if (11 <= Build.VERSION.SDK_INT) {
            this.proxyWebView.setLayerType(layerType, paint);
        }
    }

    @Override
    public void preDispatchDraw(Canvas canvas) {
    }

    @Override
    public void onStartTemporaryDetach() {
        this.proxyWebView.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        this.proxyWebView.onFinishTemporaryDetach();
    }

    @Override
    public Handler getHandler(Handler originalHandler) {
        // The given handler is passed along, but superGetHandler ignores it and returns the
        // child's Handler.
        return this.proxyWebView.superGetHandler(originalHandler);
    }

    @Override
    public View findFocus(View originalFocused) {
        return this.proxyWebView.superFindFocus(originalFocused);
    }

    @Override
    public void setHorizontalScrollbarOverlay(boolean overlay) {
        this.proxyWebView.setHorizontalScrollbarOverlay(overlay);
    }

    @Override
    public void setVerticalScrollbarOverlay(boolean overlay) {
        this.proxyWebView.setVerticalScrollbarOverlay(overlay);
    }

    @Override
    public boolean overlayHorizontalScrollbar() {
        return this.proxyWebView.overlayHorizontalScrollbar();
    }

    @Override
    public boolean overlayVerticalScrollbar() {
        return this.proxyWebView.overlayVerticalScrollbar();
    }

    @Override
    public int getVisibleTitleHeight() {
        // A constant 0, not read from the child.
        return 0;
    }

    @Override
    public SslCertificate getCertificate() {
        return this.proxyWebView.getCertificate();
    }

    @Override
    public void setCertificate(SslCertificate certificate) {
        this.proxyWebView.setCertificate(certificate);
    }

    @Override
    public void savePassword(String host, String username, String password) {
        this.proxyWebView.savePassword(host, username, password);
    }

    @Override
    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        this.proxyWebView.setHttpAuthUsernamePassword(host, realm, username, password);
    }

    @Override
    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        return this.proxyWebView.getHttpAuthUsernamePassword(host, realm);
    }

    @Override
    public void destroy() {
        this.proxyWebView.destroy();
    }

    @Override
    public void setNetworkAvailable(boolean networkUp) {
        this.proxyWebView.setNetworkAvailable(networkUp);
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        // The system list is wrapped in the wrapper's list type. A new adapter is created on every
        // call.
        android.webkit.WebBackForwardList nativeList = this.proxyWebView.saveState(outState);
        return new WebBackForwardListAdapter(nativeList);
    }

    @Override
    public boolean savePicture(Bundle b, File dest) {
        // Looked up by name through InvokeHelper with Bundle and File as parameter types, so that
        // overload is the one selected. The result is unboxed to boolean, so a null result throws
        // NullPointerException; restorePicture below does the same.
        return (Boolean) InvokeHelper.invoke(this.proxyWebView, "savePicture" , new Class[]{Bundle.class, File.class}, b, dest);
    }

    @Override
    public boolean restorePicture(Bundle b, File src) {
        return (Boolean) InvokeHelper.invoke(this.proxyWebView, "restorePicture" , new Class[]{Bundle.class, File.class}, b, src);
    }

    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        // The system list is wrapped in the wrapper's list type the same way as in saveState.
        android.webkit.WebBackForwardList nativeList = this.proxyWebView.restoreState(inState);
        return new WebBackForwardListAdapter(nativeList);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Unlike loadUrl(String), this overload does not call attachWebView first, so the child
        // stays detached until the wrapper attaches to a window.
        this.proxyWebView.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url) {
        // Attaching first puts the child into the view hierarchy even when a URL is loaded before
        // the wrapper reaches a window.
        attachWebView();
        this.proxyWebView.loadUrl(url);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        this.proxyWebView.postUrl(url, postData);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        this.proxyWebView.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        this.proxyWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void evaluateJavaScript(String script, ValueCallback<String> resultCallback) {
        // evaluateJavascript exists from API 19. Below that the script is not run and
        // resultCallback is never called. A null callback is passed on as null instead of being
        // wrapped.
        if (Build.VERSION.SDK_INT >= 19) {
            this.proxyWebView.evaluateJavascript(script, resultCallback == null ? null : new ValueCallbackAdapter(resultCallback));
        }
    }

    @Override
    public void saveWebArchive(String filename) {
        this.proxyWebView.saveWebArchive(filename);
    }

    @Override
    public void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        // A null callback stays null. Otherwise the archive path string is delivered through
        // ValueCallbackAdapter.
        this.proxyWebView.saveWebArchive(basename, autoname, callback == null ? null : new ValueCallbackAdapter(callback));
    }

    @Override
    public void stopLoading() {
        this.proxyWebView.stopLoading();
    }

    @Override
    public void reload() {
        this.proxyWebView.reload();
    }

    @Override
    public boolean canGoBack() {
        return this.proxyWebView.canGoBack();
    }

    @Override
    public void goBack() {
        this.proxyWebView.goBack();
    }

    @Override
    public boolean canGoForward() {
        return this.proxyWebView.canGoForward();
    }

    @Override
    public void goForward() {
        this.proxyWebView.goForward();
    }

    @Override
    public boolean canGoBackOrForward(int steps) {
        return this.proxyWebView.canGoBackOrForward(steps);
    }

    @Override
    public void goBackOrForward(int steps) {
        this.proxyWebView.goBackOrForward(steps);
    }

    @Override
    public boolean isPrivateBrowsingEnabled() {
        return this.proxyWebView.isPrivateBrowsingEnabled();
    }

    @Override
    public boolean pageUp(boolean top) {
        return this.proxyWebView.pageUp(top);
    }

    @Override
    public boolean pageDown(boolean bottom) {
        return this.proxyWebView.pageDown(bottom);
    }

    @Override
    public void insertVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        if (Build.VERSION.SDK_INT >= 23) {
            // postVisualStateCallback exists from API 23. On older levels the callback is never
            // invoked.
            this.proxyWebView.postVisualStateCallback(requestId, new VisualStateCallbackAdapter(callback));
        }
    }

    @Override
    public void clearView() {
        this.proxyWebView.clearView();
    }

    @Override
    public Picture capturePicture() {
        return this.proxyWebView.capturePicture();
    }

    @Override
    public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Stays null below API 21, so callers must handle a null adapter on older platforms.
        PrintDocumentAdapter pda = null;
        if (Build.VERSION.SDK_INT >= 21) {
            pda = this.proxyWebView.createPrintDocumentAdapter(documentName);
        }
        return pda;
    }

    @Override
    public float getScale() {
        return this.proxyWebView.getScale();
    }

    @Override
    public void setInitialScale(int scaleInPercent) {
        this.proxyWebView.setInitialScale(scaleInPercent);
    }

    @Override
    public void invokeZoomPicker() {
        this.proxyWebView.invokeZoomPicker();
    }

    @Override
    public WebView.HitTestResult getHitTestResult() {
        // Copies only the type and extra into a new wrapper HitTestResult. The system object is
        // not kept, and each call builds a new result.
        android.webkit.WebView.HitTestResult orignialHitTestResult = this.proxyWebView.getHitTestResult();
        WebView.HitTestResult hitTestResult = new WebView.HitTestResult();
        hitTestResult.setType(orignialHitTestResult.getType());
        hitTestResult.setExtra(orignialHitTestResult.getExtra());
        return hitTestResult;
    }

    @Override
    public void requestFocusNodeHref(Message hrefMsg) {
        this.proxyWebView.requestFocusNodeHref(hrefMsg);
    }

    @Override
    public void requestImageRef(Message msg) {
        this.proxyWebView.requestImageRef(msg);
    }

    @Override
    public String getUrl() {
        return this.proxyWebView.getUrl();
    }

    @Override
    public String getOriginalUrl() {
        return this.proxyWebView.getOriginalUrl();
    }

    @Override
    public String getTitle() {
        return this.proxyWebView.getTitle();
    }

    @Override
    public Bitmap getFavicon() {
        return this.proxyWebView.getFavicon();
    }

    @Override
    public String getTouchIconUrl() {
        // Looked up by name through InvokeHelper and cast to String.
        return (String) InvokeHelper.invoke(this.proxyWebView, "getTouchIconUrl");
    }

    @Override
    public int getProgress() {
        return this.proxyWebView.getProgress();
    }

    @Override
    public int getContentHeight() {
        return this.proxyWebView.getContentHeight();
    }

    @Override
    public int getContentWidth() {
        // Looked up by name through InvokeHelper. The result is unboxed from Integer, so a null
        // return throws NullPointerException.
        return (Integer)InvokeHelper.invoke(this.proxyWebView, "getContentWidth");
    }

    @Override
    public void pauseTimers() {
        this.proxyWebView.pauseTimers();
    }

    @Override
    public void resumeTimers() {
        this.proxyWebView.resumeTimers();
    }

    @Override
    public void onPause() {
        this.proxyWebView.onPause();
    }

    @Override
    public void onResume() {
        this.proxyWebView.onResume();
    }

    @Override
    public boolean isPaused() {
        // Looked up by name through InvokeHelper and unboxed from Boolean, with the same
        // NullPointerException on a null return.
        return (Boolean)InvokeHelper.invoke(this.proxyWebView, "isPaused");
    }

    @Override
    public void freeMemory() {
        this.proxyWebView.freeMemory();
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        this.proxyWebView.clearCache(includeDiskFiles);
    }

    @Override
    public void clearFormData() {
        this.proxyWebView.clearFormData();
    }

    @Override
    public void clearHistory() {
        this.proxyWebView.clearHistory();
    }

    @Override
    public void clearSslPreferences() {
        this.proxyWebView.clearSslPreferences();
    }

    @Override
    public WebBackForwardList copyBackForwardList() {
        // Each call wraps a fresh copy of the child's history in a new adapter.
        return new WebBackForwardListAdapter(this.proxyWebView.copyBackForwardList());
    }

    @Override
    public void setFindListener(WebView.FindListener listener) {
        if (Build.VERSION.SDK_INT >= 16) {
            // setFindListener exists from API 16. A null listener is passed as null to clear it;
            // otherwise it is wrapped in FindListenerAdapter.
            this.proxyWebView.setFindListener(listener == null ? null : new FindListenerAdapter(listener));
        }
    }

    @Override
    public void findNext(boolean forward) {
        this.proxyWebView.findNext(forward);
    }

    @Override
    public int findAll(String find) {
        return this.proxyWebView.findAll(find);
    }

    @Override
    public void findAllAsync(String find) {
        if (Build.VERSION.SDK_INT >= 16) {
            // findAllAsync exists from API 16. Below that no search starts and no find results are
            // reported.
            this.proxyWebView.findAllAsync(find);
        }
    }

    @Override
    public boolean showFindDialog(String text, boolean showIme) {
        return this.proxyWebView.showFindDialog(text, showIme);
    }

    @Override
    public void notifyFindDialogDismissed() {
    }

    @Override
    public void clearMatches() {
        this.proxyWebView.clearMatches();
    }

    @Override
    public void documentHasImages(Message response) {
        this.proxyWebView.documentHasImages(response);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // A new SystemWebViewClient is always installed, even when client is null, and it is given
        // the wrapper view so callbacks can name it. The client is not kept here, so
        // getWebViewClient cannot return it.
        this.proxyWebView.setWebViewClient(new SystemWebViewClient(this.webView, client));
    }

    @Override
    public WebViewClient getWebViewClient() {
        // Returns null whatever client was set, since setWebViewClient stores nothing on the
        // provider.
        return null;
    }

    @Override
    public void setDownloadListener(DownloadListener listener) {
        this.proxyWebView.setDownloadListener(listener == null ? null : new DownloadListenerAdapter(listener));
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // As with the view client, the chrome client is always wrapped, null included, together
        // with the wrapper view, and is not stored; getWebChromeClient returns null.
        this.proxyWebView.setWebChromeClient(new WebChromeClientAdapter(this.webView, client));
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        return null;
    }

    @Override
    public void setPictureListener(WebView.PictureListener listener) {
        // A null listener clears the child's listener. Otherwise the adapter is given the wrapper
        // so that onNewPicture reports it.
        this.proxyWebView.setPictureListener(listener == null ? null : new PictureListenerAdapter(this.webView, listener));
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    @Override
    public void addJavascriptInterface(Object object, String name) {
        this.proxyWebView.addJavascriptInterface(object, name);
    }

    @Override
    public void removeJavascriptInterface(String name) {
        this.proxyWebView.removeJavascriptInterface(name);
    }

    @Override
    public WebMessagePort[] createWebMessageChannel() {
        // Below API 23 this returns null. Otherwise each system port is wrapped in order, so the
        // system's pair of ports becomes a two-element array with ret[0] wrapping channels[0] and
        // ret[1] wrapping channels[1].
        if (Build.VERSION.SDK_INT >= 23) {
            android.webkit.WebMessagePort[] channels = this.proxyWebView.createWebMessageChannel();
            WebMessagePortAdapter[] ret = new WebMessagePortAdapter[channels.length];
            int i = 0;
            for (android.webkit.WebMessagePort c : channels) {
                ret[i++] = new WebMessagePortAdapter(c);
            }
            return ret;
        }
        return null;
    }

    @Override
    public void postMessageToMainFrame(WebMessage message, Uri targetOrigin) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Only the message's data string is copied into the system WebMessage. Below API 23
            // nothing is posted.
            this.proxyWebView.postWebMessage(new android.webkit.WebMessage(message.getData()), targetOrigin);
        }
    }

    @Override
    public WebSettings getSettings() {
        // Wraps the child's settings in a new WebSettingsAdapter on every call.
        return new WebSettingsAdapter(this.proxyWebView.getSettings());
    }

    @Override
    public void setMapTrackballToArrowKeys(boolean setMap) {
        this.proxyWebView.setMapTrackballToArrowKeys(setMap);
    }

    @Override
    public void flingScroll(int vx, int vy) {
        this.proxyWebView.flingScroll(vx, vy);
    }

    @Override
    public View getZoomControls() {
        // Invoked by name on the wrapper view, not on the child, and cast to View.
        return (View) InvokeHelper.invoke(this.webView, "getZoomControls");
    }

    @Override
    public boolean canZoomIn() {
        return this.proxyWebView.canZoomIn();
    }

    @Override
    public boolean canZoomOut() {
        return this.proxyWebView.canZoomOut();
    }

    @Override
    public boolean zoomBy(float zoomFactor) {
        // zoomBy exists from API 21. The system call returns nothing, so this reports true after
        // forwarding, and false below API 21 without zooming.
        if(Build.VERSION.SDK_INT >= 21) {
            this.proxyWebView.zoomBy(zoomFactor);
            return true;
        }
        return false;
    }

    @Override
    public boolean zoomIn() {
        return this.proxyWebView.zoomIn();
    }

    @Override
    public boolean zoomOut() {
        return this.proxyWebView.zoomOut();
    }

    @Override
    public void dumpViewHierarchyWithProperties(BufferedWriter out, int level) {
    }

    @Override
    public View findHierarchyView(String className, int hashCode) {
        return null;
    }

    @Override
    public int computeHorizontalScrollRange() {
        // Reads the child's base horizontal scroll range through the public wrapper. The four
        // scroll getters below read offset, range and extent the same way.
        return this.proxyWebView.horizontalScrollRange();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return this.proxyWebView.horizontalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return this.proxyWebView.verticalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return this.proxyWebView.verticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return this.proxyWebView.verticalScrollExtent();
    }

    @Override
    public void computeScroll() {
        // computeScroll is public on View, so it is called on the child directly without a wrapper
        // method.
        this.proxyWebView.computeScroll();
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Routes through superDragEvent so the base View drag handling of the child runs.
        return this.proxyWebView.superDragEvent(event);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    }

    @Override
    public void onDrawVerticalScrollBar(Canvas canvas, Drawable scrollBar, int l, int t, int r, int b) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.proxyWebView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isVisibleToUserForAutofill(int virtualId) {
        // Reports false for every virtual id; autofill below ignores the values given to it.
        return false;
    }

    @Override
    public void autofill(SparseArray<AutofillValue> values) {

    }

    @Override
    public boolean getRendererPriorityWaivedWhenNotVisible() {
        // The renderer priority getters return the fixed values false and 0.
        // setRendererPriorityPolicy keeps neither argument, so these values do not change after it
        // is called.
        return false;
    }

    @Override
    public int getRendererRequestedPriority() {
        return 0;
    }

    @Override
    public void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible) {

    }

    @Override
    public WebViewRenderProcess getWebViewRenderProcess() {
        // Returns null, and getWebViewRenderProcessClient likewise returns null, since
        // setWebViewRenderProcessClient keeps neither the executor nor the client.
        return null;
    }

    @Override
    public void setWebViewRenderProcessClient(Executor executor, WebViewRenderProcessClient webViewRenderProcessClient) {

    }

    @Override
    public WebViewRenderProcessClient getWebViewRenderProcessClient() {
        return null;
    }
}
