/*
 * Reports version numbers for the WebView core and this SDK. `getCoreVersion` inspects the
 * WebView's provider. It returns negative constants when there is no provider or when the provider
 * shares this class's loader. Otherwise it reflectively calls a static `getCoreVersion` on a class
 * loaded through the provider's loader. `logVersionToEvents` writes the SDK version and a given
 * version to the Android EventLog.
 */
package com.iqiyi.falcon.utils;

import android.util.EventLog;

import android.webkit.WebView;
import android.webkit.WebViewProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VersionUtils {

    private static final String TAG = "VersionUtils";

    private static final int SDK_VERSION = 208001;

    /**
     * The argument is never read, and the caller in this class passes null.
     */
    public static int getSDKVersion(VersionUtils obj) {
        return SDK_VERSION;
    }

    public static int getInstalledVersion() {
        int ret = 0;
        return ret;
    }

    public static final int VERSION_BEFORE_105807 = -1;
    public static final int VERSION_SYSTEM_CORE = -2;

    public static final int VERSION_NULL_PROVIDER = -3;

    /**
     * Returns -3 without a provider, -2 when the provider comes from this class's loader, the
     * reflected value when the call works, and -1 on any failure.
     */
    public static int getCoreVersion(WebView webview) {
        WebViewProvider core = webview.getWebViewProvider();
        if (core == null) {
            return VERSION_NULL_PROVIDER;
        }
        if (core.getClass().getClassLoader() == VersionUtils.class.getClassLoader()) {
            return VERSION_SYSTEM_CORE;
        }
        try {
            return getCoreVersionFromClassloader(core.getClass().getClassLoader());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static int getCoreVersionFromClassloader(ClassLoader loader) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The method is static, so it is invoked with a null receiver. A non-Integer result gives
        // -1.
        Class<VersionUtils> clazz = (Class<VersionUtils>) loader.loadClass("org.chromium.falcon_webview.utils.VersionUtils");
        Method method =  clazz.getMethod("getCoreVersion");
        Object obj = method.invoke(null);
        if (obj != null && obj instanceof Integer) {
            int ret = (Integer)obj;
            return ret;
        }
        return -1;
    }

    public static void logVersionToEvents(int version) {
        try {
            StringBuilder appLogInfo = new StringBuilder();
            String versionEventName = "falcon_creation";
            int sdkVersion = getSDKVersion(null);
            // For example, version 5 produces "falcon_creation:208001,5". Any failure while
            // logging is swallowed.
            appLogInfo.append(versionEventName).append(":").append(sdkVersion).append(",");
            appLogInfo.append(version);
            EventLog.writeEvent(EventLog.getTagCode(versionEventName), appLogInfo.toString());
        } catch (Throwable t) {
        }
    }

}
