/*
 * Hosts a meeting web page in a WebView and wires it to Android. onCreate reads an intent flag,
 * queues page scripts, sets up the views and WebView, then loads a URL built from a system
 * property and the default locale. After each page load, the queued scripts run as javascript:
 * URLs and start timers that poll the page DOM. Links other than about:, chrome: and file: go to
 * startBrowsingIntent, which may hand them to another app. Page permission requests are mapped to
 * Android permissions, asked for at runtime and held in a SparseArray keyed by request code until
 * the result arrives.
 */
package com.iqiyi.openqiju.ui.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.utils.UIUtils;
import com.iqiyi.openqiju.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener; initViews registers it only on the back view.
 */
public class CiscoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "CiscoActivity";

    private WebView mWebView;

    /**
     * Scripts run in list order on every onPageFinished. Each start script comes after its clear
     * script, so a rerun in the same window clears the old interval before starting a new one.
     */
    private List<String> mJavaScriptLists = new ArrayList<>();

    /**
     * Defaults to true when the intent has no extra; it only selects which title string initViews
     * shows.
     */
    private boolean isIntranet = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cisco);
        LogUtil.logDebug(TAG, "onCreate");

        // The order matters: the title needs isIntranet, onPageFinished reads the script list, and
        // initializeWebView needs the mWebView that initViews assigns.
        getExtra();
        initData();
        initViews();

        // DevTools debugging of page content is on only when the app is built with
        // FLAG_DEBUGGABLE.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        initializeWebView();

        try {
            String url = System.getProperty("falcon.server", "https://portal.example") + "/static/hotchat-meeting/index.html#/guide?lang=" + Locale.getDefault();

            mWebView.loadUrl(url);
            mWebView.requestFocus();
        } catch (Exception e) {
            // Any exception from building or loading the URL is shown as a one-line inline HTML
            // page with its message.
            String html = "<html><body>URISyntaxException: " + e.getMessage() + "</body></html>";
            mWebView.loadData(html, "text/html", "UTF-8");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logDebug(TAG, "onDestroy");
        if (mWebView != null) {
            // The field is not cleared, so nothing may use mWebView after this call.
            mWebView.destroy();
        }
    }

    // =============================================================================================
    // Interface methods
    // =============================================================================================
    @Override
    public void onBackPressed() {
        // Back does not call super; it goes through onFinish so the page first gets its leave
        // click, then the activity closes after the delay.
        onFinish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_back) {
            // Hides the keyboard before the activity starts closing.
            UIUtils.hideSoftKeyboard(this);
            onFinish();
        }
    }

    // ==============================================================================================
    // Private methods
    // ==============================================================================================
    private void getExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            isIntranet = intent.getBooleanExtra("isIntranet", true);
        }
    }

    private void initData() {
        // Each clear/start pair is added together, clear first, matching the order that
        // onPageFinished runs them in.
        mJavaScriptLists.add(xClearCloseCiscoTimer);
        mJavaScriptLists.add(xCloseCiscoTimer);
        mJavaScriptLists.add(xClearSelectCameraTimer);
        mJavaScriptLists.add(xSelectCameraTimer);
        mJavaScriptLists.add(xClearCameraViewTimer);
        mJavaScriptLists.add(xCameraViewTimer);
    }

    private void initViews() {
        mWebView = findViewById(R.id.webview);

        TextView mMenuView = findViewById(R.id.tv_menu);
        TextView mBackView = findViewById(R.id.tv_back);
        TextView mTitleView = findViewById(R.id.tv_title);

        if (isIntranet) {
            mTitleView.setText(getString(R.string.qiju_cisco_title));
        } else {
            mTitleView.setText(getString(R.string.qiju_cisco_intranet_alert_title));
        }

        mMenuView.setVisibility(View.GONE);
        mBackView.setOnClickListener(this);
    }

    private void onFinish() {
        try {
            // Click the page's leave button before closing.
            final String JAVASCRIPT = "javascript:" + "var leaveButton = document.querySelector('.leave_button');if(leaveButton) {leaveButton.click();};";
            // A javascript: URL runs in the current page instead of navigating. If no
            // .leave_button exists, the script does nothing.
            mWebView.loadUrl(JAVASCRIPT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Handler handler = new Handler();
        // Gives the page 500 ms to handle the click before finish() tears down the activity and,
        // through onDestroy, the WebView.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    // Internal constants.
    private static final String xClearCloseCiscoTimer = "if(window.xCloseCiscoTimer) {clearInterval(xCloseCiscoTimer);};";
    /**
     * Polls every 200 ms for .leave_button. Once the button is found, it adds a click listener
     * that clicks the button again, then stops polling.
     */
    private static final String xCloseCiscoTimer = "var xCloseCiscoTimer = setInterval(function() {" +
            "var leaveButton = document.querySelector('.leave_button');" +
            "if(leaveButton) {" +
            "leaveButton.addEventListener('click', function() {" +
            "leaveButton.click();" +
            "}); " +
            "clearInterval(xCloseCiscoTimer);" +
            "};" +
            "}, 200);";

    private static final String xClearSelectCameraTimer = "if(window.xSelectCameraTimer) {clearInterval(xSelectCameraTimer);};";
    /**
     * Polls every 200 ms for .local_devices_menus and stops once the element exists. It takes the
     * value of the last option whose text equals a fixed label, because the loop has no break; if
     * none match, the value stays ''. The value is set only when the page origin contains a fixed
     * host string, using the native HTMLSelectElement value setter followed by a bubbling change
     * event, so page listeners react as if a user had picked it.
     */
    private static final String xSelectCameraTimer = "var xSelectCameraTimer = setInterval(function() {" +
            "var camera = document.querySelector('.local_devices_menus');" +
            "if(!camera) {return;};" +
            "clearInterval(xSelectCameraTimer);" +
            "var cameraOptions = camera.options;" +
            "var selectVal = '';" +
            "for(var i = 0; i < cameraOptions.length; i++) {" +
            "var option = cameraOptions[i];" +
            "var optionText = option.innerText;" +
            "if(optionText === '摄像头 1') {" +
            "selectVal = option.value;" +
            "};" +
            "};" +
            "function setSelect (ele,val) {" +
            "if(!ele) {return;};" +
            "if(window.location.origin.indexOf('meeting.example') !== -1) {" +
            "var curSelect = ele;" +
            "var setValue = Object.getOwnPropertyDescriptor(HTMLSelectElement.prototype, 'value').set;" +
            "setValue.call(curSelect, val);" +
            "var event = new Event('change', { bubbles: true });" +
            "curSelect.dispatchEvent(event);" +
            "};" +
            "};" +
            "setSelect(camera, selectVal);" +
            "},200);";

    private static final String xClearCameraViewTimer = "if(window.self_view_timer) {clearInterval(self_view_timer);};";
    /**
     * Every 500 ms this forces .self_view to 200px high. Only the matching clear script stops it,
     * so the height is reapplied after any change the page makes.
     */
    private static final String xCameraViewTimer = "var self_view_timer = setInterval(function() {" +
            "var self_view = document.querySelector('.self_view');" +
            "if(self_view) {" +
            "self_view.style.height = '200px';" +
            "};" +
            "}, 500);";


    /**
     * Case-insensitive match for http, https and file URLs and for inline, data, about, chrome and
     * javascript schemes; group 2 holds the rest of the string.
     */
    private static final Pattern BROWSER_URI_SCHEMA = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|chrome|javascript):)(.*)");
    /**
     * Returns true only if another activity was started. A false return makes
     * shouldOverrideUrlLoading let the WebView load the URL itself. Browser-like schemes are
     * handed off only when an app with a specific data filter exists; other schemes go straight to
     * startActivity.
     */
    private static boolean startBrowsingIntent(Context context, String uriString) {
        Intent it;
        try {
            it = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);
        } catch (Exception ex) {
            return false;
        }

        if (BROWSER_URI_SCHEMA.matcher(uriString).matches()) {
            if (!isSpecializedHandlerAvailable(context, it)) {
                return false;
            }
        }

        // Adding BROWSABLE and clearing the component limits targets to activities that accept
        // browsable links and drops any explicit component from the URI. The selector gets the
        // same treatment.
        it.addCategory(Intent.CATEGORY_BROWSABLE);
        it.setComponent(null);
        Intent selector = it.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }

        // The browser application-id extra carries this app's package name to the receiving app.
        it.putExtra("com.android.browser.application_id", context.getPackageName());

        try {
            context.startActivity(it);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Queries with GET_RESOLVED_FILTER so each ResolveInfo carries its matching filter. The result
     * is true on the first handler that is not generic. For example, a browser filtering only on
     * the https scheme is skipped, but an app declaring a host authority counts.
     */
    private static boolean isSpecializedHandlerAvailable(Context context,
                                                         Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> handlers = pm.queryIntentActivities(
                intent,
                PackageManager.GET_RESOLVED_FILTER);
        if (handlers == null || handlers.size() == 0) {
            return false;
        }
        for (ResolveInfo resolveInfo : handlers) {
            IntentFilter filter = resolveInfo.filter;
            if (isNullOrGenericHandler(filter)) {
                // No filter, or a generic handler: skip.
                continue;
            }
            return true;
        }
        return false;
    }

    private static boolean isNullOrGenericHandler(IntentFilter filter) {
        // && binds tighter than ||, so a filter is generic when it is null, or when it has neither
        // data authorities nor data paths.
        return filter == null || filter.countDataAuthorities() == 0 && filter.countDataPaths() == 0;
    }

    // ==============================================================================================
    // Permission
    // ==============================================================================================
    private static final String RESOURCE_GEO = "RESOURCE_GEO";
    private static final String RESOURCE_FILE_URL = "RESOURCE_FILE_URL";

    /**
     * Keys are two internal names plus WebView's audio and video capture resource strings; values
     * are Android permissions. A request that names any resource missing from this map is denied
     * outright.
     */
    private static final HashMap<String, String> sPermissions = new HashMap<>();

    static {
        sPermissions.put(RESOURCE_GEO, "android.permission.ACCESS_FINE_LOCATION");
        sPermissions.put(RESOURCE_FILE_URL, "android.permission.READ_EXTERNAL_STORAGE");
        sPermissions.put("android.webkit.resource.AUDIO_CAPTURE", "android.permission.RECORD_AUDIO");
        sPermissions.put("android.webkit.resource.VIDEO_CAPTURE", "android.permission.CAMERA");
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canGrant(String resource) {
        // Callers reach this only after every resource was found in sPermissions, so the lookup is
        // not null for them.
        return checkSelfPermission(sPermissions.get(resource)) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsForPage(PermissionRequest request) {
        // All or nothing: one unmapped resource denies the whole request.
        for (String res : request.getResources()) {
            if (!sPermissions.containsKey(res)) {
                request.deny();
                return;
            }
        }

        // Below M there are no runtime permissions, so every mapped resource is granted at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            request.grant(request.getResources());
            return;
        }

        // Collects only the permissions not yet held. If all are held, the request is granted
        // without asking the user.
        ArrayList<String> permissions = new ArrayList<>();
        for (String res : request.getResources()) {
            if (!canGrant(res)) {
                permissions.add(sPermissions.get(res));
            }
        }

        if (permissions.isEmpty()) {
            request.grant(request.getResources());
            return;
        }

        // Stops handing out keys at Integer.MAX_VALUE so the increment cannot overflow; such a
        // request is left neither granted nor denied here.
        if (mNextRequestKey == Integer.MAX_VALUE) {
            return;
        }

        // Keys start at 0 and rise by one. Each key is both the request code and the SparseArray
        // index that links the result back to the page request.
        int requestKey = mNextRequestKey++;
        mPendingRequests.append(requestKey, request);
        requestPermissions(permissions.toArray(new String[0]), requestKey);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A code with no pending entry, for example from another permission request, is ignored.
        PermissionRequest request = mPendingRequests.get(requestCode);
        if (request == null) {
            return;
        }
        // Rechecks every resource with canGrant instead of reading grantResults, so permissions
        // held earlier and those just granted both count.
        for (String res : request.getResources()) {
            if (!canGrant(res)) {
                request.deny();
                return;
            }
        }
        request.grant(request.getResources());
        // The entry is removed only after a grant.
        mPendingRequests.delete(requestCode);
    }

    private SparseArray<PermissionRequest> mPendingRequests = new SparseArray<>();
    private int mNextRequestKey = 0;

    // ==============================================================================================
    // WebView
    // ==============================================================================================
    private View mFullscreenView;

    private void initializeWebView() {
        initializeSettings();

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                LogUtil.logDebug(TAG, "PageStart: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.logDebug(TAG, "PageFinished: " + url);
                // Runs on every finished load, including later navigations inside the WebView, so
                // the timers are set up again for each page.
                for (String js : mJavaScriptLists) {
                    if (!TextUtils.isEmpty(js)) {
                        final String JAVASCRIPT = "javascript:" + js;
                        view.loadUrl(JAVASCRIPT);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // about:, chrome: and file: URLs stay in the WebView. Any other URL is offered to
                // startBrowsingIntent; for example, an https link that only generic browsers can
                // open returns false and loads here.
                if (url.startsWith("about:") || url.startsWith("chrome:")) {
                    return false;
                }
                if (url.startsWith("file:")) {
                    return false;
                }
                return startBrowsingIntent(CiscoActivity.this, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // A 1x1 bitmap whose only pixel is 0, which is fully transparent in ARGB_8888,
                // replaces the default video poster.
                return Bitmap.createBitmap(new int[]{0}, 1, 1, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Logs only the resources that map to an Android permission; the decision is made
                // in requestPermissionsForPage.
                for (String res : request.getResources()) {
                    if (sPermissions.containsKey(res)) {
                        LogUtil.logDebug(TAG, "request permission: " + sPermissions.get(res));
                    }
                }
                requestPermissionsForPage(request);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Any fullscreen view still attached is removed first, so only one is shown at a
                // time.
                if (mFullscreenView != null) {
                    ((ViewGroup) mFullscreenView.getParent()).removeView(mFullscreenView);
                }
                mFullscreenView = view;
                // Hides the status bar and lays the custom view over the whole window content.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                getWindow().addContentView(mFullscreenView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
            }

            @Override
            public void onHideCustomView() {
                if (mFullscreenView == null) { // Only sometimes non-null.
                    return;
                }
                // Undoes onShowCustomView: shows the status bar again and detaches the view.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ((ViewGroup) mFullscreenView.getParent()).removeView(mFullscreenView);
                mFullscreenView = null;
            }
        });
    }

    private void initializeSettings() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // getDir with mode 0 creates or opens app-private directories for the WebView's app cache,
        // geolocation and database storage.
        settings.setAppCachePath(getDir("appcache", 0).getPath());
        settings.setGeolocationDatabasePath(getDir("geolocation", 0).getPath());
        settings.setDatabasePath(getDir("databases", 0).getPath());

        settings.setAppCacheEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDatabaseEnabled(true);

        settings.setDomStorageEnabled(true);
        // An https page may not load any http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        String userAgentString = settings.getUserAgentString();
        if (!TextUtils.isEmpty(userAgentString)) {
            // Removes the WebView marker, so "(Linux; Android 10; wv)" becomes "(Linux; Android
            // 10)". Then it appends the app token and a language tag such as " Qiju_lang/en-US";
            // note the hyphen here, unlike the underscore in the URL's lang parameter.
            String ua = userAgentString.replace("; wv)", ")");

            ua += " Qiju/3.8.2";
            Locale locale = Locale.getDefault();
            if (locale != null) {
                ua += " Qiju_lang/" + locale.toLanguageTag();
            }

            settings.setUserAgentString(ua);
            LogUtil.logDebug(TAG, "UserAgent: " + ua);
        }
    }
}
