/*
 * Adapts the platform's android.webkit.WebSettings to the project's own WebSettings type by
 * holding one platform settings object and passing each call on to it. Enum settings are
 * translated value by value in both directions, and values with no match fall to the platform's
 * NORMAL, MEDIUM or ON_DEMAND. Settings added in later API levels are checked against
 * Build.VERSION.SDK_INT: on older devices the setters do nothing and the getters return a fixed
 * fallback instead of asking the platform. Settings that are not called directly are reached by
 * name through InvokeHelper, and their getters catch any Throwable and fall back to false or 0.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import com.iqiyi.falcon.utils.InvokeHelper;
import com.iqiyi.falcon.webkit.WebSettings;

/**
 * Package-private wrapper, so only code in this package can build one around a platform settings
 * object.
 */
class SystemWebSettings extends com.iqiyi.falcon.webkit.WebSettings {
  /**
   * Platform settings object that every forwarded call reaches; it is set once in the constructor,
   * and no method checks it for null, so a null here makes any call throw NullPointerException.
   */
  private final android.webkit.WebSettings webSettings;

  SystemWebSettings(android.webkit.WebSettings webSettings) {
    this.webSettings = webSettings;
  }

  @Override
  public void setSupportZoom(boolean support) {
    webSettings.setSupportZoom(support);
  }

  @Override
  public boolean supportZoom() {
    return webSettings.supportZoom();
  }

  @TargetApi(17)
  @Override
  public void setMediaPlaybackRequiresUserGesture(boolean require) {
    // Below API 17 the flag is dropped without error.
    if (Build.VERSION.SDK_INT >= 17)
      webSettings.setMediaPlaybackRequiresUserGesture(require);
  }

  @TargetApi(17)
  @Override
  public boolean getMediaPlaybackRequiresUserGesture() {
    // Below API 17 the platform is not asked, and the getter reports true whatever was passed to
    // the setter.
    if (Build.VERSION.SDK_INT >= 17)
      return webSettings.getMediaPlaybackRequiresUserGesture();
    return true;
  }


  @Override
  public void setBuiltInZoomControls(boolean enabled) {
    webSettings.setBuiltInZoomControls(enabled);
  }

  @Override
  public boolean getBuiltInZoomControls() {
    return webSettings.getBuiltInZoomControls();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void setDisplayZoomControls(boolean enabled) {
    webSettings.setDisplayZoomControls(enabled);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean getDisplayZoomControls() {
    return webSettings.getDisplayZoomControls();
  }

  @Override
  public void setAllowFileAccess(boolean allow) {
    webSettings.setAllowFileAccess(allow);
  }

  @Override
  public boolean getAllowFileAccess() {
    return webSettings.getAllowFileAccess();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void setAllowContentAccess(boolean allow) {
    webSettings.setAllowContentAccess(allow);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean getAllowContentAccess() {
    return webSettings.getAllowContentAccess();
  }

  @Override
  public void setLoadWithOverviewMode(boolean overview) {
    webSettings.setLoadWithOverviewMode(overview);
  }

  @Override
  public boolean getLoadWithOverviewMode() {
    return webSettings.getLoadWithOverviewMode();
  }

  @Override
  public void setEnableSmoothTransition(boolean enable) {
    webSettings.setEnableSmoothTransition(enable);
  }

  @Override
  public boolean enableSmoothTransition() {
    return webSettings.enableSmoothTransition();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setSaveFormData(boolean save) {
    webSettings.setSaveFormData(save);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean getSaveFormData() {
    return webSettings.getSaveFormData();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setSavePassword(boolean save) {
    webSettings.setSavePassword(save);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean getSavePassword() {
    return webSettings.getSavePassword();
  }

  @Override
  public void setTextZoom(int textZoom) {
    // Below API 14 the zoom value is dropped without error, which is why getTextZoom reports a
    // fixed value on those devices.
    if (Build.VERSION.SDK_INT >= 14)
      webSettings.setTextZoom(textZoom);
  }

  @Override
  public int getTextZoom() {
    // On API 14 and up the platform value is returned as is; below that the answer is always 100.
    if (Build.VERSION.SDK_INT >= 14) {
      return webSettings.getTextZoom();
    }
    return 100;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setTextSize(TextSize t) {
    // Maps the four named sizes one to one; NORMAL and any other constant reach the default branch
    // and become the platform's NORMAL. A null argument throws NullPointerException from the
    // switch.
    switch (t) {
      case SMALLEST:
        webSettings.setTextSize(android.webkit.WebSettings.TextSize.SMALLEST);
        break;
      case SMALLER:
        webSettings.setTextSize(android.webkit.WebSettings.TextSize.SMALLER);
        break;
      case LARGER:
        webSettings.setTextSize(android.webkit.WebSettings.TextSize.LARGER);
        break;
      case LARGEST:
        webSettings.setTextSize(android.webkit.WebSettings.TextSize.LARGEST);
        break;
      default:
        webSettings.setTextSize(android.webkit.WebSettings.TextSize.NORMAL);
        break;
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public TextSize getTextSize() {
    // The platform value is read first and then mapped back; any platform size other than the four
    // named ones is reported as NORMAL.
    android.webkit.WebSettings.TextSize textSize = webSettings.getTextSize();
    switch (textSize) {
      case SMALLEST:
        return TextSize.SMALLEST;
      case SMALLER:
        return TextSize.SMALLER;
      case LARGER:
        return TextSize.LARGER;
      case LARGEST:
        return TextSize.LARGEST;
      default:
        return TextSize.NORMAL;
    }
  }

  @Override
  public void setDefaultZoom(ZoomDensity zoom) {
    // Only FAR and CLOSE have their own cases; MEDIUM and any other value are sent as the
    // platform's MEDIUM.
    switch (zoom) {
      case FAR:
        webSettings.setDefaultZoom(android.webkit.WebSettings.ZoomDensity.FAR);
        break;
      case CLOSE:
        webSettings.setDefaultZoom(android.webkit.WebSettings.ZoomDensity.CLOSE);
        break;
      default:
        webSettings.setDefaultZoom(android.webkit.WebSettings.ZoomDensity.MEDIUM);
        break;
    }
  }

  @Override
  public ZoomDensity getDefaultZoom() {
    // Reverse of setDefaultZoom: FAR and CLOSE map directly, and every other platform density is
    // reported as MEDIUM.
    android.webkit.WebSettings.ZoomDensity zoomDensity = webSettings.getDefaultZoom();
    switch (zoomDensity) {
      case FAR:
        return ZoomDensity.FAR;
      case CLOSE:
        return ZoomDensity.CLOSE;
      default:
        return ZoomDensity.MEDIUM;
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setLightTouchEnabled(boolean enabled) {
    webSettings.setLightTouchEnabled(enabled);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean getLightTouchEnabled() {
    return webSettings.getLightTouchEnabled();
  }

  @Override
  public void setUseWideViewPort(boolean use) {
    webSettings.setUseWideViewPort(use);
  }

  @Override
  public boolean getUseWideViewPort() {
    return webSettings.getUseWideViewPort();
  }

  @Override
  public void setSupportMultipleWindows(boolean support) {
    webSettings.setSupportMultipleWindows(support);
  }

  @Override
  public boolean supportMultipleWindows() {
    return webSettings.supportMultipleWindows();
  }

  @SuppressLint("NewApi")
  @Override
  public void setLayoutAlgorithm(LayoutAlgorithm l) {
    // NARROW_COLUMNS and SINGLE_COLUMN pass straight through; NORMAL and any unlisted value use
    // the default branch and set NORMAL.
    switch (l) {
      case NARROW_COLUMNS:
        webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        break;
      case SINGLE_COLUMN:
        webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        break;
      case TEXT_AUTOSIZING:
        // TEXT_AUTOSIZING is only requested from KitKat on. If the platform rejects it with
        // IllegalArgumentException, NORMAL is set instead, so the caller gets no exception and a
        // known layout stays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          try {
            webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
          } catch (IllegalArgumentException e) {
            webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NORMAL);
          }
        } else {
          // Before KitKat, asking for TEXT_AUTOSIZING quietly gives NORMAL.
          webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NORMAL);
        }
        break;
      default:
        webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NORMAL);
        break;

    }
  }

  @SuppressLint("NewApi")
  @Override
  public LayoutAlgorithm getLayoutAlgorithm() {
    // From KitKat on, all four platform values have their own case. For example, after
    // setLayoutAlgorithm(TEXT_AUTOSIZING) succeeds on API 19, this returns TEXT_AUTOSIZING.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      android.webkit.WebSettings.LayoutAlgorithm layoutAlgorithm = webSettings.getLayoutAlgorithm();
      switch (layoutAlgorithm) {
        case NARROW_COLUMNS:
          return LayoutAlgorithm.NARROW_COLUMNS;
        case NORMAL:
          return LayoutAlgorithm.NORMAL;
        case SINGLE_COLUMN:
          return LayoutAlgorithm.SINGLE_COLUMN;
        case TEXT_AUTOSIZING:
          return LayoutAlgorithm.TEXT_AUTOSIZING;
        default:
          return LayoutAlgorithm.NORMAL;
      }
    } else {
      // The older branch reads the platform value the same way, but its switch does not name
      // TEXT_AUTOSIZING, so any value other than the three listed is reported as NORMAL.
      android.webkit.WebSettings.LayoutAlgorithm layoutAlgorithm = webSettings.getLayoutAlgorithm();
      switch (layoutAlgorithm) {
        case NARROW_COLUMNS:
          return LayoutAlgorithm.NARROW_COLUMNS;
        case NORMAL:
          return LayoutAlgorithm.NORMAL;
        case SINGLE_COLUMN:
          return LayoutAlgorithm.SINGLE_COLUMN;
        default:
          return LayoutAlgorithm.NORMAL;
      }
    }
  }

  @Override
  public void setStandardFontFamily(String font) {
    webSettings.setStandardFontFamily(font);
  }

  @Override
  public String getStandardFontFamily() {
    return webSettings.getStandardFontFamily();
  }

  @Override
  public void setFixedFontFamily(String font) {
    webSettings.setFixedFontFamily(font);
  }

  @Override
  public String getFixedFontFamily() {
    return webSettings.getFixedFontFamily();
  }

  @Override
  public void setSansSerifFontFamily(String font) {
    webSettings.setSansSerifFontFamily(font);
  }

  @Override
  public String getSansSerifFontFamily() {
    return webSettings.getSansSerifFontFamily();
  }

  @Override
  public void setSerifFontFamily(String font) {
    webSettings.setSerifFontFamily(font);
  }

  @Override
  public String getSerifFontFamily() {
    return webSettings.getSerifFontFamily();
  }

  @Override
  public void setCursiveFontFamily(String font) {
    webSettings.setCursiveFontFamily(font);
  }

  @Override
  public String getCursiveFontFamily() {
    return webSettings.getCursiveFontFamily();
  }

  @Override
  public void setFantasyFontFamily(String font) {
    webSettings.setFantasyFontFamily(font);
  }

  @Override
  public String getFantasyFontFamily() {
    return webSettings.getFantasyFontFamily();
  }

  @Override
  public void setMinimumFontSize(int minimumFontSize) {
    // Font sizes are passed through as plain ints; no range is checked here, so any limit comes
    // from the platform.
    webSettings.setMinimumFontSize(minimumFontSize);
  }

  @Override
  public int getMinimumFontSize() {
    return webSettings.getMinimumFontSize();
  }

  @Override
  public void setMinimumLogicalFontSize(int minimumLogicalFontSize) {
    webSettings.setMinimumLogicalFontSize(minimumLogicalFontSize);
  }

  @Override
  public int getMinimumLogicalFontSize() {
    return webSettings.getMinimumLogicalFontSize();
  }

  @Override
  public void setDefaultFontSize(int defaultFontSize) {
    webSettings.setDefaultFontSize(defaultFontSize);
  }

  @Override
  public int getDefaultFontSize() {
    return webSettings.getDefaultFontSize();
  }

  @Override
  public void setDefaultFixedFontSize(int defaultFontSize) {
    webSettings.setDefaultFixedFontSize(defaultFontSize);
  }

  @Override
  public int getDefaultFixedFontSize() {
    return webSettings.getDefaultFixedFontSize();
  }

  @Override
  public void setLoadsImagesAutomatically(boolean flag) {
    webSettings.setLoadsImagesAutomatically(flag);
  }

  @Override
  public boolean getLoadsImagesAutomatically() {
    return webSettings.getLoadsImagesAutomatically();
  }

  @Override
  public void setBlockNetworkImage(boolean flag) {
    webSettings.setBlockNetworkImage(flag);
  }

  @Override
  public boolean getBlockNetworkImage() {
    return webSettings.getBlockNetworkImage();
  }

  @Override
  public void setBlockNetworkLoads(boolean flag) {
    webSettings.setBlockNetworkLoads(flag);
  }

  @Override
  public boolean getBlockNetworkLoads() {
    return webSettings.getBlockNetworkLoads();
  }

  @Override
  public void setJavaScriptEnabled(boolean flag) {
    webSettings.setJavaScriptEnabled(flag);
  }

  @TargetApi(16)
  @Override
  public void setAllowUniversalAccessFromFileURLs(boolean flag) {
    // Below API 16 the flag is dropped, and the matching getter reports true on those devices.
    if (Build.VERSION.SDK_INT >= 16)
      webSettings.setAllowUniversalAccessFromFileURLs(flag);
  }

  @TargetApi(16)
  @Override
  public void setAllowFileAccessFromFileURLs(boolean flag) {
    // Same version rule as the universal-access setter: nothing is sent to the platform below API
    // 16.
    if (Build.VERSION.SDK_INT >= 16)
      webSettings.setAllowFileAccessFromFileURLs(flag);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setPluginState(PluginState state) {
    // ON and OFF map directly; ON_DEMAND and any other value are sent as the platform's ON_DEMAND.
    // A null state throws NullPointerException from the switch.
    switch (state) {
      case ON:
        webSettings.setPluginState(android.webkit.WebSettings.PluginState.ON);
        break;
      case OFF:
        webSettings.setPluginState(android.webkit.WebSettings.PluginState.OFF);
        break;
      default:
        webSettings.setPluginState(android.webkit.WebSettings.PluginState.ON_DEMAND);
        break;
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setDatabasePath(String databasePath) {
    webSettings.setDatabasePath(databasePath);
  }

  @Override
  public void setGeolocationDatabasePath(String databasePath) {
    webSettings.setGeolocationDatabasePath(databasePath);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setAppCacheEnabled(boolean flag) {
    webSettings.setAppCacheEnabled(flag);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setAppCachePath(String appCachePath) {
    webSettings.setAppCachePath(appCachePath);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setAppCacheMaxSize(long appCacheMaxSize) {
    webSettings.setAppCacheMaxSize(appCacheMaxSize);
  }

  @Override
  public void setDatabaseEnabled(boolean flag) {
    webSettings.setDatabaseEnabled(flag);
  }

  @Override
  public void setDomStorageEnabled(boolean flag) {
    webSettings.setDomStorageEnabled(flag);
  }

  @Override
  public boolean getDomStorageEnabled() {
    return webSettings.getDomStorageEnabled();
  }

  @Override
  public String getDatabasePath() {
    return webSettings.getDatabasePath();
  }

  @Override
  public boolean getDatabaseEnabled() {
    return webSettings.getDatabaseEnabled();
  }

  @Override
  public void setGeolocationEnabled(boolean flag) {
    webSettings.setGeolocationEnabled(flag);
  }

  @Override
  public boolean getJavaScriptEnabled() {
    return webSettings.getJavaScriptEnabled();
  }

  @TargetApi(16)
  @Override
  public boolean getAllowUniversalAccessFromFileURLs() {
    // Below API 16 this returns true without asking the platform, whatever value was last set.
    if (Build.VERSION.SDK_INT >= 16)
      return webSettings.getAllowUniversalAccessFromFileURLs();
    return true;
  }

  @TargetApi(16)
  @Override
  public boolean getAllowFileAccessFromFileURLs() {
    if (Build.VERSION.SDK_INT >= 16)
      return webSettings.getAllowFileAccessFromFileURLs();
    return true;
  }

  @SuppressWarnings("deprecation")
  @Override
  public PluginState getPluginState() {
    // Any platform state other than ON or OFF is reported as ON_DEMAND, which matches how
    // setPluginState maps its default.
    android.webkit.WebSettings.PluginState pluginState = webSettings.getPluginState();
    switch (pluginState) {
      case ON:
        return PluginState.ON;
      case OFF:
        return PluginState.OFF;
      default:
        return PluginState.ON_DEMAND;
    }
  }

  @Override
  public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
    webSettings.setJavaScriptCanOpenWindowsAutomatically(flag);
  }

  @Override
  public boolean getJavaScriptCanOpenWindowsAutomatically() {
    return webSettings.getJavaScriptCanOpenWindowsAutomatically();
  }

  @Override
  public void setDefaultTextEncodingName(String encoding) {
    webSettings.setDefaultTextEncodingName(encoding);
  }

  @Override
  public String getDefaultTextEncodingName() {
    return webSettings.getDefaultTextEncodingName();
  }

  @Override
  public void setUserAgentString(String userAgent) {
    webSettings.setUserAgentString(userAgent);
  }

  @Override
  public String getUserAgentString() {
    return webSettings.getUserAgentString();
  }

  @Override
  public void setNeedInitialFocus(boolean flag) {
    webSettings.setNeedInitialFocus(flag);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setRenderPriority(RenderPriority priority) {
    // The local starts as NORMAL, and the switch has no default, so only HIGH and LOW replace it;
    // NORMAL or any other value sends NORMAL. A null priority throws NullPointerException.
    android.webkit.WebSettings.RenderPriority renderPriority = android.webkit.WebSettings.RenderPriority.NORMAL;
    switch (priority) {
      case HIGH:
        renderPriority = android.webkit.WebSettings.RenderPriority.HIGH;
        break;
      case LOW:
        renderPriority = android.webkit.WebSettings.RenderPriority.LOW;
        break;
    }
    webSettings.setRenderPriority(renderPriority);
  }

  @Override
  public void setCacheMode(int mode) {
    // The mode int goes to the platform unchanged; this wrapper neither checks nor converts it.
    webSettings.setCacheMode(mode);
  }

  @Override
  public int getCacheMode() {
    return webSettings.getCacheMode();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void setMixedContentMode(int mode) {
    // Below Lollipop the mode is dropped, and getMixedContentMode then reports 0 instead of asking
    // the platform.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webSettings.setMixedContentMode(mode);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public int getMixedContentMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return webSettings.getMixedContentMode();
    }
    // Fixed result for devices before Lollipop; it does not reflect any value passed to
    // setMixedContentMode.
    return 0;
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void setOffscreenPreRaster(boolean enabled) {
    // Below API 23 pre-raster is not applied, and the getter returns false on those devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      webSettings.setOffscreenPreRaster(enabled);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public boolean getOffscreenPreRaster() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return webSettings.getOffscreenPreRaster();
    }
    return false;
  }

  @TargetApi(Build.VERSION_CODES.O)
  @Override
  public void setSafeBrowsingEnabled(boolean enabled) {
    // Below API 26 the flag is dropped without error, so the getter reports false there even after
    // a call with true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webSettings.setSafeBrowsingEnabled(enabled);
    }
  }

  @TargetApi(Build.VERSION_CODES.O)
  @Override
  public boolean getSafeBrowsingEnabled() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return webSettings.getSafeBrowsingEnabled();
    }
    return false;
  }

  @TargetApi(Build.VERSION_CODES.N)
  @Override
  public void setDisabledActionModeMenuItems(int menuItems) {
    // Early return keeps the API 24 call from running on older devices, where
    // getDisabledActionModeMenuItems reports 0.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return;
    }
    webSettings.setDisabledActionModeMenuItems(menuItems);
  }

  @TargetApi(Build.VERSION_CODES.N)
  @Override
  public int getDisabledActionModeMenuItems() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return 0;
    }
    return webSettings.getDisabledActionModeMenuItems();
  }

  @Override
  public void setNavDump(boolean enabled) {
    // The method is looked up by name, and boolean.class is given so the lookup matches a
    // primitive boolean parameter. Unlike the getter, this setter catches nothing, so any
    // exception InvokeHelper throws reaches the caller.
    InvokeHelper.invoke(webSettings, "setNavDump", new Class[] { boolean.class }, enabled);
  }

  @Override
  public boolean getNavDump() {
    try {
      // The result is unboxed by the cast, so a null return throws NullPointerException. That is
      // caught with every other Throwable, the stack trace is printed, and false is returned.
      return (boolean)InvokeHelper.invoke(webSettings, "getNavDump");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return false;
  }

  @Override
  public void setUseWebViewBackgroundForOverscrollBackground(boolean view) {
    // Same pattern as setNavDump: the setter is found by name with a boolean parameter type, and
    // it has no catch of its own.
    InvokeHelper.invoke(webSettings, "setUseWebViewBackgroundForOverscrollBackground", new Class[] { boolean.class }, view);
  }

  @Override
  public boolean getUseWebViewBackgroundForOverscrollBackground() {
    try {
      // Any failure of the lookup, the call or the cast ends in false, so false does not tell an
      // unset flag apart from a failed call.
      return (boolean)InvokeHelper.invoke(webSettings, "getUseWebViewBackgroundForOverscrollBackground");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return false;
  }

  @Override
  public void setAcceptThirdPartyCookies(boolean accept) {
    // Third-party cookie acceptance is also set through the by-name call rather than a direct
    // method on the platform object.
    InvokeHelper.invoke(webSettings, "setAcceptThirdPartyCookies", new Class[] { boolean.class }, accept);
  }

  @Override
  public boolean getAcceptThirdPartyCookies() {
    try {
      // On any Throwable the stack trace is printed and false is returned, so a failed read looks
      // the same as cookies not being accepted.
      return (boolean)InvokeHelper.invoke(webSettings, "getAcceptThirdPartyCookies");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return false;
  }

  @Override
  public void setUserAgent(int userAgent) {
    // int.class picks the overload that takes a primitive int, and the value is passed boxed to
    // match it.
    InvokeHelper.invoke(webSettings, "setUserAgent", new Class[] { int.class }, userAgent);
  }

  @Override
  public int getUserAgent() {
    try {
      // The Object result is cast to int and unboxed. A failed call or a null result prints the
      // trace and gives 0, which cannot be told apart from a stored 0.
      return (int)InvokeHelper.invoke(webSettings, "getUserAgent");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return 0;
  }

  @Override
  public void setPluginsEnabled(boolean flag) {
    // Plugins are toggled by name here, separately from setPluginState, which uses the platform's
    // typed method.
    InvokeHelper.invoke(webSettings, "setPluginsEnabled", new Class[] { boolean.class }, flag);
  }

  @Override
  public boolean getPluginsEnabled() {
    try {
      // Same fallback as the other reflective getters: any Throwable gives false after the stack
      // trace is printed.
      return (boolean)InvokeHelper.invoke(webSettings, "getPluginsEnabled");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return false;
  }

  @Override
  public void setVideoOverlayForEmbeddedEncryptedVideoEnabled(boolean flag) {
    // The flag is sent by name with a boolean parameter type, and any exception from InvokeHelper
    // goes up to the caller.
    InvokeHelper.invoke(webSettings, "setVideoOverlayForEmbeddedEncryptedVideoEnabled", new Class[] {boolean.class}, flag);
  }

  @Override
  public boolean getVideoOverlayForEmbeddedEncryptedVideoEnabled() {
    try {
      // Last reflective getter: a failed call, a cast failure or a null result all print the trace
      // and give false.
      return (boolean)InvokeHelper.invoke(webSettings, "getVideoOverlayForEmbeddedEncryptedVideoEnabled");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return false;
  }
}
