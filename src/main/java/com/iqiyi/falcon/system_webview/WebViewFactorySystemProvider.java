/*
 * Backs the library's WebView factory with the Android system WebView. createWebView returns a new
 * SystemWebViewProvider for each view, and the other getters return library-typed facades over
 * platform singletons: the cookie manager, geolocation permissions, icon database, web storage,
 * WebView database and service worker controller, plus a set of static helpers. Each facade is
 * built on first request under the shared mLock and cached in a field, so later calls get the same
 * object. Library callbacks reach the platform through ValueCallbackWrapper, and platform features
 * missing at older API levels are skipped by SDK checks, which return null, false or a default
 * instead.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.iqiyi.falcon.utils.InvokeHelper;
import com.iqiyi.falcon.webkit.CookieManager;
import com.iqiyi.falcon.webkit.GeolocationPermissions;
import com.iqiyi.falcon.webkit.ServiceWorkerClient;
import com.iqiyi.falcon.webkit.ServiceWorkerController;
import com.iqiyi.falcon.webkit.ServiceWorkerWebSettings;
import com.iqiyi.falcon.webkit.TokenBindingService;
import com.iqiyi.falcon.webkit.TracingController;
import com.iqiyi.falcon.webkit.ValueCallback;
import com.iqiyi.falcon.webkit.WebIconDatabase;
import com.iqiyi.falcon.webkit.WebStorage;
import com.iqiyi.falcon.webkit.WebViewDatabase;
import com.iqiyi.falcon.webkit.WebViewFactoryProvider;
import com.iqiyi.falcon.webkit.WebViewProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebViewFactorySystemProvider implements WebViewFactoryProvider {
    @Override
    public Statics getStatics() {
        // Creating the object inside mLock means concurrent first callers build only one Statics
        // object. The same lock guards every cached facade in this class.
        synchronized (mLock) {
            if (mStaticMethods == null) {
                mStaticMethods = new WebViewFactoryProvider.Statics() {
                    @Override
                    public String findAddress(String s) {
                        return WebView.findAddress(s);
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void setWebContentsDebuggingEnabled(boolean b) {
                        // setWebContentsDebuggingEnabled exists from API 19, so on older devices
                        // the request is silently ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            WebView.setWebContentsDebuggingEnabled(b);
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void clearClientCertPreferences(Runnable runnable) {
                        // clearClientCertPreferences exists from API 21. Below that level nothing
                        // is cleared and the runnable is never run, so callers cannot rely on it
                        // to signal completion.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            WebView.clearClientCertPreferences(runnable);
                        }
                    }

                    @Override
                    public void freeMemoryForTests() {
                        // not part of the public WebView API, so it is called by reflection
                        InvokeHelper.invoke(WebView.class, "freeMemoryForTests");
                    }

                    @Override
                    public void enableSlowWholeDocumentDraw() {
                        // enableSlowWholeDocumentDraw exists from API 21; on older devices the
                        // call does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            WebView.enableSlowWholeDocumentDraw();
                        }
                    }

                    @Override
                    public Uri[] parseFileChooserResult(int i, Intent intent) {
                        // delegates to the platform provider's statics by reflection
                        Object factoryProvider = InvokeHelper.invoke("android.webkit.WebViewFactory", "getProvider");
                        Object statics = InvokeHelper.invoke(factoryProvider, "getStatics");
                        // The explicit parameter types select the method taking a primitive int,
                        // which a lookup based on the boxed Integer argument would not match.
                        return (Uri[]) InvokeHelper.invoke(statics, "parseFileChooserResult", new Class[]{int.class, Intent.class},
                                i, intent);
                    }

                    @Override
                    public void initSafeBrowsing(Context context, final ValueCallback<Boolean> valueCallback) {
                        // startSafeBrowsing exists from API 27. Below that level safe browsing is
                        // not started and the callback is never called.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            // The platform callback is raw and receives an Object, which is cast
                            // to Boolean before it is passed to the library callback.
                            WebView.startSafeBrowsing(context, new android.webkit.ValueCallback() {
                                @Override
                                public void onReceiveValue(Object o) {
                                    receiveValue((Boolean) o);
                                }

                                public void receiveValue(Boolean b) {
                                    valueCallback.onReceiveValue(b);
                                }
                            });
                        }
                    }

                    @Override
                    public void setSafeBrowsingWhitelist(List<String> list, ValueCallback<Boolean> valueCallback) {
                    }

                    @Override
                    public String getDefaultUserAgent(Context context) {
                        // The context is not consulted, so every caller gets the same fixed
                        // user-agent string.
                        return "Falcon System Webview";
                    }

                    @Override
                    public Uri getSafeBrowsingPrivacyPolicyUrl() {
                        return null;
                    }

                };
            }
        }
        return mStaticMethods;
    }

    @Override
    public WebViewProvider createWebView(com.iqiyi.falcon.webkit.WebView webView,
            com.iqiyi.falcon.webkit.WebView.PrivateAccess privateAccess) {
        // Unlike the facades below, a provider is not cached: each library WebView gets its own
        // provider bound to that view and its private access.
        return new SystemWebViewProvider(webView, privateAccess);
    }

    @Override
    public GeolocationPermissions getGeolocationPermissions() {
        synchronized (mLock) {
            if (mGeolocationPermisions == null) {
                mGeolocationPermisions = new GeolocationPermissions() {
                    // The platform singleton is fetched once, when the facade is first built, and
                    // is reused by every method.
                    final android.webkit.GeolocationPermissions platformPermissions = android.webkit.GeolocationPermissions.getInstance();

                    @Override
                    public void getOrigins(final ValueCallback<Set<String>> callback) {
                        // The library callback is wrapped so the platform can deliver the origin
                        // set asynchronously, straight to it.
                        platformPermissions.getOrigins(new ValueCallbackWrapper<>(callback));
                    }

                    @Override
                    public void getAllowed(String origin, final ValueCallback<Boolean> callback) {
                        platformPermissions.getAllowed(origin, new ValueCallbackWrapper<>(callback));
                    }

                    @Override
                    public void clear(String origin) {
                        platformPermissions.clear(origin);
                    }

                    @Override
                    public void allow(String origin) {
                        platformPermissions.allow(origin);
                    }

                    @Override
                    public void clearAll() {
                        platformPermissions.clearAll();
                    }


                };
            }
        }
        return mGeolocationPermisions;
    }

    @Override
    public CookieManager getCookieManager() {
        synchronized (mLock) {
            if (mCookieManager == null) {
                // On the first call the new manager is assigned and returned from inside the lock.
                // Later calls skip the branch and return the cached field, which holds the same
                // object.
                return mCookieManager = new CookieManager() {
                    final android.webkit.CookieManager platformManager = android.webkit.CookieManager.getInstance();

                    @Override
                    public void setAcceptCookie(boolean b) {
                        platformManager.setAcceptCookie(b);
                    }

                    @Override
                    public boolean acceptCookie() {
                        return platformManager.acceptCookie();
                    }

                    @Override
                    public void setAcceptThirdPartyCookies(com.iqiyi.falcon.webkit.WebView webView, boolean b) {
                        // The third-party cookie setting is kept per platform WebView, so the
                        // library view's provider is cast to SystemWebViewProvider to reach its
                        // proxy platform WebView. Any failure, such as a ClassCastException from
                        // another provider type, is printed and leaves the setting unchanged.
                        // Below API 21 nothing happens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                platformManager.setAcceptThirdPartyCookies(
                                        ((SystemWebViewProvider) webView.getWebViewProvider()).getProxyWebView(), b);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public boolean acceptThirdPartyCookies(com.iqiyi.falcon.webkit.WebView webView) {
                        // Below API 21 this reports false. The provider cast is not inside a try
                        // block here, so a provider of another type makes the ClassCastException
                        // reach the caller.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            return platformManager.acceptThirdPartyCookies(
                                    ((SystemWebViewProvider) webView.getWebViewProvider()).getProxyWebView());
                        }
                        return false;
                    }

                    @Override
                    protected void setAcceptFileSchemeCookiesImpl(boolean b) {

                    }

                    @Override
                    public void setCookie(String s, String s1) {
                        platformManager.setCookie(s, s1);
                    }

                    @Override
                    public void setCookie(String s, String s1, ValueCallback<Boolean> valueCallback) {
                        // Below API 21 the cookie is not set at all and the callback is never
                        // called.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            platformManager.setCookie(s, s1, new ValueCallbackWrapper(valueCallback));
                        }
                    }

                    @Override
                    public String getCookie(String s) {
                        return platformManager.getCookie(s);
                    }

                    @Override
                    public String getCookie(String s, boolean b) {
                        // The boolean argument is not used, so the result is always the same as
                        // the one-argument getCookie.
                        return getCookie(s);
                    }

                    @Override
                    public void removeSessionCookie() {
                        platformManager.removeSessionCookie();
                    }

                    @Override
                    public void removeSessionCookies(ValueCallback<Boolean> valueCallback) {
                        // Below API 21 no session cookies are removed and the callback is never
                        // called.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            platformManager.removeSessionCookies(new ValueCallbackWrapper<>(valueCallback));
                    }

                    @Override
                    public void removeAllCookie() {
                        platformManager.removeAllCookie();
                    }

                    @Override
                    public void removeAllCookies(ValueCallback<Boolean> valueCallback) {
                        // Below API 21 no cookies are removed and the callback is never called.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            platformManager.removeAllCookies(new ValueCallbackWrapper<>(valueCallback));
                    }

                    @Override
                    public boolean hasCookies() {
                        return platformManager.hasCookies();
                    }

                    @Override
                    public boolean hasCookies(boolean b) {
                        return false;
                    }

                    @Override
                    public void removeExpiredCookie() {
                        platformManager.removeExpiredCookie();
                    }

                    @Override
                    public void flush() {
                        // flush exists from API 21; on older devices cookies are not flushed by
                        // this call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            platformManager.flush();
                    }

                    @Override
                    protected boolean allowFileSchemeCookiesImpl() {
                        return false;
                    }
                };
            }
        }
        return mCookieManager;
    }

    @Override
    public WebIconDatabase getWebIconDatabase() {
        synchronized (mLock) {
            if (mWebIconDatabase == null) {
                return mWebIconDatabase = new WebIconDatabase() {
                    // The platform icon database singleton is captured once, when the facade is
                    // built.
                    final android.webkit.WebIconDatabase platformDatabase = android.webkit.WebIconDatabase.getInstance();

                    @Override
                    public void open(String s) {
                        platformDatabase.open(s);
                    }

                    @Override
                    public void close() {
                        platformDatabase.close();
                    }

                    @Override
                    public void removeAllIcons() {
                        platformDatabase.removeAllIcons();
                    }

                    @Override
                    public void requestIconForPageUrl(String s, final IconListener iconListener) {
                        // Each request gets its own platform listener, which forwards every icon
                        // the platform reports to the library listener with its URL.
                        platformDatabase.requestIconForPageUrl(s, new android.webkit.WebIconDatabase.IconListener() {
                            @Override
                            public void onReceivedIcon(String s, Bitmap bitmap) {
                                iconListener.onReceivedIcon(s, bitmap);
                            }
                        });
                    }

                    @Override
                    public void bulkRequestIconForPageUrl(ContentResolver contentResolver, String s, IconListener iconListener) {

                    }

                    @Override
                    public void retainIconForPageUrl(String s) {
                        platformDatabase.retainIconForPageUrl(s);
                    }

                    @Override
                    public void releaseIconForPageUrl(String s) {
                        platformDatabase.releaseIconForPageUrl(s);
                    }
                };
            }
        }
        return mWebIconDatabase;
    }

    @Override
    public WebStorage getWebStorage() {
        synchronized (mLock) {
            if (mWebStorage == null) {
                mWebStorage = new WebStorage() {
                    // The platform storage singleton is captured once, when the facade is built.
                    final android.webkit.WebStorage platformStorage = android.webkit.WebStorage.getInstance();

                    @Override
                    public void getOrigins(final ValueCallback<Map> valueCallback) {
                        // The type argument is given explicitly because the callback uses the raw
                        // Map type, which the diamond form would not infer to match the platform
                        // signature.
                        platformStorage.getOrigins(new ValueCallbackWrapper<Map>(valueCallback));
                    }

                    @Override
                    public void getUsageForOrigin(String s, ValueCallback<Long> valueCallback) {
                        // The usage and the quota, in bytes as Long, come back asynchronously
                        // through the wrapped callback.
                        platformStorage.getUsageForOrigin(s, new ValueCallbackWrapper<>(valueCallback));
                    }

                    @Override
                    public void getQuotaForOrigin(String s, ValueCallback<Long> valueCallback) {
                        platformStorage.getQuotaForOrigin(s, new ValueCallbackWrapper<>(valueCallback));
                    }

                    @Override
                    public void setQuotaForOrigin(String s, long l) {
                        platformStorage.setQuotaForOrigin(s, l);
                    }

                    @Override
                    public void deleteOrigin(String s) {
                        platformStorage.deleteOrigin(s);
                    }

                    @Override
                    public void deleteAllData() {
                        platformStorage.deleteAllData();
                    }
                };
            }
        }
        return mWebStorage;
    }

    @Override
    public WebViewDatabase getWebViewDatabase(final Context context) {
        synchronized (mLock) {
            if (mWebViewDatabase == null) {
                mWebViewDatabase = new WebViewDatabase() {
                    // The database is fetched with the context of the first call only. Later
                    // calls, whatever context they pass, get the same cached facade bound to that
                    // first context.
                    final android.webkit.WebViewDatabase platformDatabase = android.webkit.WebViewDatabase.getInstance(context);

                    @Override
                    public boolean hasUsernamePassword() {
                        return platformDatabase.hasUsernamePassword();
                    }

                    @Override
                    public void clearUsernamePassword() {
                        platformDatabase.clearUsernamePassword();
                    }

                    @Override
                    public boolean hasHttpAuthUsernamePassword() {
                        return platformDatabase.hasHttpAuthUsernamePassword();
                    }

                    @Override
                    public void clearHttpAuthUsernamePassword() {
                        platformDatabase.clearHttpAuthUsernamePassword();
                    }

                    @Override
                    public void setHttpAuthUsernamePassword(String s, String s1, String s2, String s3) {
                        // Storing HTTP auth credentials through the platform database needs API
                        // 26. Below that level the credentials are not stored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            platformDatabase.setHttpAuthUsernamePassword(s, s1, s2, s3);
                        }
                    }

                    @Override
                    public String[] getHttpAuthUsernamePassword(String s, String s1) {
                        // From API 26 the platform's answer is returned as it stands. Below that
                        // level a two-element array of empty strings comes back in place of a
                        // username and password.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            return platformDatabase.getHttpAuthUsernamePassword(s, s1);
                        }
                        return new String[]{"", ""};
                    }

                    @Override
                    public boolean hasFormData() {
                        return platformDatabase.hasFormData();
                    }

                    @Override
                    public void clearFormData() {
                        platformDatabase.clearFormData();
                    }
                };
            }
        }
        return mWebViewDatabase;
    }

    @Override
    public ClassLoader getWebViewClassLoader() {
        // getWebViewClassLoader exists from API 28; below that level callers receive null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return WebView.getWebViewClassLoader();
        }
        return null;
    }

    @Override
    public TracingController getTracingController() {
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public ServiceWorkerController getServiceWorkerController() {
        // The platform ServiceWorkerController exists from API 24. Below that level null is
        // returned before the lock is taken, so nothing is cached and every call returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        synchronized (mLock) {
            if (mWebViewSWController == null) {
                mWebViewSWController = new ServiceWorkerController() {
                    final android.webkit.ServiceWorkerController platformController =
                            android.webkit.ServiceWorkerController.getInstance();

                    @Override
                    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                        final android.webkit.ServiceWorkerWebSettings settings =
                                platformController.getServiceWorkerWebSettings();
                        if (settings == null) {
                            return null;
                        }
                        return new ServiceWorkerWebSettings() {
                            @Override
                            public void setCacheMode(int i) {
                                settings.setCacheMode(i);
                            }

                            @Override
                            public int getCacheMode() {
                                return settings.getCacheMode();
                            }

                            @Override
                            public void setAllowContentAccess(boolean b) {
                                settings.setAllowContentAccess(b);
                            }

                            @Override
                            public boolean getAllowContentAccess() {
                                return settings.getAllowContentAccess();
                            }

                            @Override
                            public void setAllowFileAccess(boolean b) {
                                settings.setAllowFileAccess(b);
                            }

                            @Override
                            public boolean getAllowFileAccess() {
                                return settings.getAllowFileAccess();
                            }

                            @Override
                            public void setBlockNetworkLoads(boolean b) {
                                settings.setBlockNetworkLoads(b);
                            }

                            @Override
                            public boolean getBlockNetworkLoads() {
                                return settings.getBlockNetworkLoads();
                            }
                        };
                    }

                    @Override
                    public void setServiceWorkerClient(final ServiceWorkerClient client) {
                        if (platformController != null) {
                            // Each call replaces the platform's service worker client with a new
                            // one that wraps the given library client. A null library client
                            // yields a platform client that intercepts nothing.
                            platformController.setServiceWorkerClient(new android.webkit.ServiceWorkerClient() {
                                @Override
                                public WebResourceResponse shouldInterceptRequest(WebResourceRequest webResourceRequest) {
                                    // A service worker request is wrapped in
                                    // WebResourceRequestAdapter for the library client, and a
                                    // non-null library response is converted back by
                                    // SystemWebViewClient.toSystemResponse. Returning null lets
                                    // the platform load the resource itself.
                                    if (client != null) {
                                        com.iqiyi.falcon.webkit.WebResourceResponse response =
                                                client.shouldInterceptRequest(new WebResourceRequestAdapter(webResourceRequest));
                                        if (response != null) {
                                            return SystemWebViewClient.toSystemResponse(response);
                                        }
                                    }
                                    return null;
                                }
                            });
                        }
                    }
                };
            }
        }
        return mWebViewSWController;
    }

    @Override
    public TokenBindingService getTokenBindingService() {
        return null;
    }

    /**
     * Cached static helpers; null until getStatics first runs, and written only while holding
     * mLock.
     */
    private Statics mStaticMethods;
    /**
     * The single lock that guards the lazy creation of every cached field below and of
     * mStaticMethods.
     */
    private final Object mLock = new Object();
    /**
     * The cached facades from here down each stay null until their getter first runs, and are
     * assigned only inside mLock.
     */
    private GeolocationPermissions mGeolocationPermisions;
    private CookieManager mCookieManager;
    private WebIconDatabase mWebIconDatabase;
    private WebStorage mWebStorage;
    private WebViewDatabase mWebViewDatabase;
    private ServiceWorkerController mWebViewSWController;
}
