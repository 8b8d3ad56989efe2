/*
 * Decides which web-view runtime package the app loads and installs new runtimes into the app's
 * data directory. getCurrentRuntime tries a local install directory, the system-installed provider
 * package and a shared symlink in that order, each gated by a bit of mSourceFilter, and falls back
 * to the system WebView when none yields a package. Installs run on one AsyncTask at a time: they
 * extract into a temp directory, and handleInstallComplete then writes version files, stores the
 * version code and calls tryRenameTempLocalRuntime, which moves the temp directory into place and
 * reselects the provider. Selection state (cached PackageInfo, stat, first error) is reset only by
 * updateProvider, and preferences hold the enable switch and the installed version code.
 */
package com.iqiyi.falcon.utils;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.falcon.webkit.WebViewFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance is reached through getInstanceFromApp; its fields are plain and unsynchronized,
 * while install completions and the install timeout run on the main looper
 * (AsyncTask.onPostExecute and a Handler on Looper.getMainLooper()).
 */
public class RuntimeManager {
    protected static final String TAG = "RuntimeManager";
    public static final int FLAG_SOURCE_SYSTEM = 0x01;
    public static final int FLAG_SOURCE_LOCAL = 0x02;
    /**
     * Evaluates to 0x03, so by default the local directory and the system package are searched but
     * the shared link (0x04) is skipped unless a caller adds FLAG_SOURCE_SHARED.
     */
    public static final int FLAG_SOURCE_DEFAULT = FLAG_SOURCE_SYSTEM | FLAG_SOURCE_LOCAL;
    public static final int FLAG_SHARE_LOCAL_RUNTIME = 0x08;

    public static final int FLAG_SOURCE_SHARED = 0x04;

    public static final String DEFAULT_WEBVIEW_PROVIDER_PACKAGE_NAME = "com.iqiyi.falcon.webview";

    /**
     * Both directory constants are appended to the app's dataDir; extraction always targets the
     * temp directory, which is only renamed onto the fixed one after validation.
     */
    private static final String LOCAL_FALCON_RUNTIME_DIR = "/app_qiyi_plugin/IQIYIWebView";
    private static final String LOCAL_TEMP_FALCON_RUNTIME_DIR = "/app_qiyi_plugin/IQIYIWebView.temp";
    private static final String VERSION_PROP = "version";
    private static final String PROPERTY_FILE = "falcon.prop";
    private static final String LIBWEBVIEWFALCON_SO = "/libwebviewfalcon.so";
    /**
     * 90 seconds; only installLocalRuntime schedules this timeout, the 7z and diff install paths
     * have none.
     */
    public static final int EXTRACT_INSTALL_TIMEOUT_MS = 90000;

    /**
     * Created by selectRuntime as a symlink to another runtime's directory and read back when
     * FLAG_SOURCE_SHARED is set.
     */
    private static final String SHARED_FALCON_RUNTIME_LINK = "/SharedWebViewRuntime";

    /**
     * Static, so the reflective start in startUpdateRuntime happens at most once per process.
     */
    private static boolean sChipmunkStarted = false;

    private static Application mApp;

    /**
     * Volatile so the unlocked first check in getInstanceFromApp sees a fully constructed
     * instance.
     */
    private volatile static RuntimeManager singleton;

    public static Application getApp() {
        return mApp;
    }

    /**
     * An explicit Application always replaces the stored one; with null and nothing stored, the
     * hidden AppGlobals.getInitialApplication is called reflectively, and any failure is only
     * printed, leaving mApp unchanged.
     */
    private RuntimeManager(Application app) {
        if (app != null) {
            mApp = app;
        } else if (mApp == null) {
            try {
                mApp = (Application) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
        未加载引擎时，将临时安装目录重命名为固定安装目录，
        然后调用updateProvider重新加载
     */
    public void tryRenameTempLocalRuntime() {
        // Once WebViewFactory reports a loaded package, both directories are left untouched and no
        // reselection happens.
        PackageInfo info = WebViewFactory.getLoadedPackageInfo();
        if (info != null) return;

        String tempInstallRuntimeDir = mApp.getApplicationInfo().dataDir + LOCAL_TEMP_FALCON_RUNTIME_DIR;
        renameTempLocalRuntime(tempInstallRuntimeDir);

        // Reached after the rename attempt; the temp directory still exists only if validation or
        // the rename failed, so it is wiped to leave the next install a clean start, with any
        // failure ignored.
        File temprFile = new File(tempInstallRuntimeDir);
        if (temprFile.isDirectory()) {
            try {
                deleteContents(temprFile);
                temprFile.delete();
            } catch (Throwable ignored) {
            }
        }
        // Reselects from a reset state so a runtime just renamed into the fixed directory is found
        // by the local-source branch.
        updateProvider();
    }


    /**
     * Only a real change writes the preference and reloads; apply() updates the in-memory
     * preferences immediately, so the getFalconEnable call inside updateProvider already sees the
     * new value.
     */
    public void setFalconEnable(boolean enable) {
        if (enable != getFalconEnable()) {
            SharedPreferences prefs = mApp.getSharedPreferences("falcon_runtime_manager", 0);
            SharedPreferences.Editor prefEd = prefs.edit();
            prefEd.putBoolean("falcon_enable", enable);
            prefEd.apply();
            updateProvider();
        }
    }

    public boolean getFalconEnable() {
        SharedPreferences prefs = mApp.getSharedPreferences("falcon_runtime_manager", 0);
        // An unset preference counts as enabled.
        return prefs.getBoolean("falcon_enable", true);
    }


    /**
     * The flag is set before the reflective call, so a missing bridge class or a failing start is
     * never retried in this process; a forceUseSystemWebview call beforehand blocks it entirely.
     */
    public void startUpdateRuntime() {
        if (sChipmunkStarted || mUseSystemWebViewByEmbedder)
            return;

        sChipmunkStarted = true;

        try {
            Class clz = Class.forName("com.iqiyi.falcon.chipmunk_bridge.FalconChipmunkBridge");
            clz.getMethod("start", Application.class).invoke(null, mApp);
        } catch (Exception ignore) {
        }
    }


    /**
     * Double-checked locking: the app argument only matters for the first call, later calls return
     * the existing instance whatever they pass; the constructor runs with disk writes permitted
     * and the previous thread policy is restored afterwards.
     */
    public static RuntimeManager getInstanceFromApp(Application app) {
        if (singleton == null) {
            synchronized (RuntimeManager.class) {
                if (singleton == null) {
                    StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
                    singleton = new RuntimeManager(app);
                    StrictMode.setThreadPolicy(old);
                }
            }
        }
        return singleton;
    }

    /**
     * Bit mask of FLAG_SOURCE_* values; changing it does not reselect, it takes effect at the next
     * search with no cached selection, for example after updateProvider.
     */
    private int mSourceFilter = FLAG_SOURCE_DEFAULT;

    public void setSourceFilter(int flag) {
        mSourceFilter = flag;
    }

    public int getSourceFilter() {
        return mSourceFilter;
    }

    /**
     * Clears the stat, the recorded error, the fallback flag and the cached selection before
     * searching, so the search really runs and its first error gets recorded;
     * mUseSystemWebViewByEmbedder is deliberately not cleared, so forceUseSystemWebview survives
     * reloads.
     */
    public void updateProvider() {
        setRuntimeStat(0);
        mErrCode = 0;
        mUseSystemWebView = false;
        mSelectedRuntimeInfo = null;
        getCurrentRuntime();
        WebViewFactory.updateProvider();
    }

    /**
     * Cached result of the last search or of setCurrentRuntime; a null cache makes
     * getSelectedRuntimeVersion report 0.
     */
    private PackageInfo mSelectedRuntimeInfo;
    public int getSelectedRuntimeVersion() {
        if (mSelectedRuntimeInfo == null) return 0;
        return mSelectedRuntimeInfo.versionCode;
    }

    /**
     * Values set in this class: 0 for system WebView, 2 for the installed provider package, 3 for
     * the local directory, 5 for the shared link.
     */
    private int mRuntimeStat;
    /**
     * 0 means no error; setLoadError keeps only the first non-zero code until updateProvider
     * resets it.
     */
    private int mErrCode;
    private String mErrMessage;
    public int getRuntimeStat() {
        return mRuntimeStat;
    }

    public int getLoadError() {
        return mErrCode;
    }

    public String getErrMessage() {
        return mErrMessage;
    }

    /**
     * Bypasses validation: getCurrentRuntime returns this value as-is unless system-WebView mode
     * is active or the runtime is disabled.
     */
    public void setCurrentRuntime(PackageInfo pkgInfo) {
        mSelectedRuntimeInfo = pkgInfo;
    }

    private boolean mUseSystemWebView;
    private boolean mUseSystemWebViewByEmbedder = false;

    /**
     * Order of checks: forced or fallback system WebView and the disabled switch return null
     * first, then the cache, then each enabled source in turn. Example with the default filter
     * 0x03 and no local directory: the local branch is skipped, the system package is looked up,
     * and if it is absent useSystemWebview(-1) sets the fallback flag so every later call returns
     * null until updateProvider.
     */
    public PackageInfo getCurrentRuntime() {
        if (mUseSystemWebView || mUseSystemWebViewByEmbedder) return null;
        if (!getFalconEnable()) return null;
        if (mSelectedRuntimeInfo != null) return mSelectedRuntimeInfo;

        if ((mSourceFilter & FLAG_SOURCE_LOCAL) != 0) {
            String installRuntimePath = mApp.getApplicationInfo().dataDir + LOCAL_FALCON_RUNTIME_DIR;
            File installRuntimeDir = new File(installRuntimePath);
            if (installRuntimeDir.exists()) {
                // Each callback maps a getRuntimeFromPath failure to a -20x code; for a missing
                // lib directory or an unusable runtime the local install is removed, which
                // re-enters updateProvider and runs a nested selection before this search
                // continues with the next source.
                PackageInfo localRuntimeInfo = getRuntimeFromPath(installRuntimePath, new RuntimeLoadCallback() {
                    @Override
                    public void onError(Throwable e) {
                        setLoadError(-200, e.getMessage());
                    }

                    @Override
                    public void onLibraryMissing() {
                        setLoadError(-201, "");
                    }

                    @Override
                    public void onLibraryDirMissing() {
                        setLoadError(-202, "");
                        uninstallLocalRuntime();
                    }

                    @Override
                    public void onRuntimeUnavailable() {
                        setLoadError(-203, "");
                        uninstallLocalRuntime();
                    }

                    @Override
                    public void onAbiMismatch(String supportedABI) {
                        setLoadError(-204, supportedABI);
                    }
                });
                // Assigned even when null, so a failed source clears the cache instead of leaving
                // an older selection behind.
                mSelectedRuntimeInfo = localRuntimeInfo;

                if (localRuntimeInfo != null) {
                    setRuntimeStat(3);
                    return localRuntimeInfo;
                }
            }
        }

        if ((mSourceFilter & FLAG_SOURCE_SYSTEM) != 0) {
            PackageInfo installedRuntimeInfo = getSystemInstalledRuntime();
            mSelectedRuntimeInfo = installedRuntimeInfo;

            if (installedRuntimeInfo != null) {
                setRuntimeStat(2);
                return installedRuntimeInfo;
            }
        }

        if ((mSourceFilter & FLAG_SOURCE_SHARED) != 0 ) {
            String sharedFalconInstallLink = mApp.getApplicationInfo().dataDir + SHARED_FALCON_RUNTIME_LINK;
            // No callback here, so a broken shared link records no error and the search simply
            // falls through to the fallback.
            PackageInfo sharedRuntimePkg = getRuntimeFromPath(sharedFalconInstallLink, null);
            mSelectedRuntimeInfo = sharedRuntimePkg;
            if (sharedRuntimePkg != null) {
                setRuntimeStat(5);
                return sharedRuntimePkg;
            }
        }

        useSystemWebview(-1);
        return null;
    }

    public void setRuntimeStat(int stat) {
        if (stat == 3 && mErrCode >= -100 && mErrCode < -199) {
            mRuntimeStat = 4;
            return;
        }
        mRuntimeStat = stat;
    }

    /**
     * First error wins. Example: renameTempLocalRuntime records -102, then the local load fails
     * with -200; getLoadError still returns -102 until updateProvider clears it.
     */
    public void setLoadError(int errCode, String message) {
        if (mErrCode == 0) {
            mErrCode = errCode;
            mErrMessage = message;
        }
    }

    /**
     * Sticky for the process: updateProvider never resets it, and it takes effect at once because
     * getCurrentRuntime checks it before the cache.
     */
    public void forceUseSystemWebview() {
        mUseSystemWebViewByEmbedder = true;
    }

    /**
     * The error code is stored only if no earlier error exists, so -1 from getCurrentRuntime never
     * masks a more specific load failure.
     */
    public void useSystemWebview(int errCode) {
        setRuntimeStat(0);
        setLoadError(errCode, "");
        mUseSystemWebView = true;
    }


    /**
     * Unlike the path-based sources, this package is returned without any version, library or ABI
     * check.
     */
    public PackageInfo getSystemInstalledRuntime() {
        PackageManager pm = mApp.getPackageManager();
        try {
            return pm.getPackageInfo(DEFAULT_WEBVIEW_PROVIDER_PACKAGE_NAME, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Each getRuntimeFromPath call invokes at most one of these methods, and only on a path that
     * ends with a null result.
     */
    private interface RuntimeLoadCallback {
        void onLibraryMissing();
        void onAbiMismatch(String supportedABI);
        void onError(Throwable e);
        void onLibraryDirMissing();
        void onRuntimeUnavailable();
    }

    /**
     * Expects pathPrefix/falcon.apk plus pathPrefix/lib/<abi>/libwebviewfalcon.so, and accepts
     * only an archive with versionCode above 208000. Example: CPU_ABI arm64-v8a with that library
     * present gives nativeLibraryDir prefix + "/lib//arm64-v8a" (libPath already ends in a slash)
     * and sourceDir prefix + "/falcon.apk". Runs with disk writes permitted.
     */
    public PackageInfo getRuntimeFromPath(String pathPrefix, RuntimeLoadCallback callback) {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();

        PackageInfo packageInfo = null;
        String sourcePath = pathPrefix + "/falcon.apk";
        String libPath = pathPrefix + "/lib/";
        File sourcefile = new File(sourcePath);
        File libDir = new File(libPath);

        try {
            if (sourcefile.exists() && libDir.exists()) {
                PackageManager pm = mApp.getPackageManager();
                packageInfo = pm.getPackageArchiveInfo(sourcefile.getAbsolutePath(), PackageManager.GET_META_DATA);

                if (packageInfo.versionCode > 208000) { // 可直接使用

                    if (packageInfo.applicationInfo == null) {
                        packageInfo.applicationInfo = new ApplicationInfo();
                    }

                    // The library lookup and ABI check run only when the parsed archive has no
                    // sourceDir; an archive that already carries one is returned without them.
                    if (packageInfo.applicationInfo.sourceDir == null) {
                        packageInfo.applicationInfo.sourceDir = sourcePath;
                        String supportedABI;
                        // The primary ABI wins over CPU_ABI2 when both library folders exist.
                        if (new File(libPath + "/" + Build.CPU_ABI + LIBWEBVIEWFALCON_SO).exists()) {
                            supportedABI = Build.CPU_ABI;
                        } else if (new File(libPath + "/" + Build.CPU_ABI2 + LIBWEBVIEWFALCON_SO).exists()) {
                            supportedABI = Build.CPU_ABI2;
                        } else {
                            if (callback != null)
                                callback.onLibraryMissing();
                            return null;
                        }
                        packageInfo.applicationInfo.nativeLibraryDir = libPath + "/" + supportedABI;

                        // Rejects an ARM library on a device whose build.prop ABI is not ARM, such
                        // as an x86 device that lists an ARM secondary ABI; the callback receives
                        // that build.prop ABI.
                        if (supportedABI.startsWith("arm") && !getDefaultDeviceABI().startsWith("arm")) {
                            if (callback != null)
                                callback.onAbiMismatch(getDefaultDeviceABI());
                            return null;
                        }
                    }
                } else {
                    packageInfo = null;
                    if (callback != null)
                        callback.onRuntimeUnavailable();
                }
            } else {
                // An apk without lib/ reports a missing library directory; no apk at all counts as
                // an unavailable runtime, which in getCurrentRuntime leads to
                // uninstallLocalRuntime.
                if (sourcefile.exists()) {
                    if (callback != null)
                        callback.onLibraryDirMissing();
                } else {
                    if (callback != null)
                        callback.onRuntimeUnavailable();
                }
            }
        } catch (Throwable e) {
            packageInfo = null;
            if (callback != null)
                callback.onError(e);
        } finally {
            // Runs on every exit, including the early returns inside the try, so the thread policy
            // is always restored.
            StrictMode.setThreadPolicy(old);
        }

        return packageInfo;
    }

    /**
     * Resolves another installed package's data directory and reads a runtime below pathSuffix
     * there; no callback is passed, so failures only yield null.
     */
    public PackageInfo getRuntimeFromPackage(String packageName, String pathSuffix) {
        PackageManager pm = mApp.getPackageManager();
        PackageInfo pkg = null;
        try {
            pkg = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return getRuntimeFromPath(pkg.applicationInfo.dataDir + pathSuffix, null);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Points the shared link at the directory holding the given runtime's apk; it does not reload
     * the provider, so the link is only used by a later search with FLAG_SOURCE_SHARED set.
     * Returns true once the source file exists.
     */
    public boolean selectRuntime(PackageInfo pkgInfo) {
        File sourcefile = new File(pkgInfo.applicationInfo.sourceDir);
        if (sourcefile.exists()) {
            String webviewInstallDir = sourcefile.getParent();
            String sharedInstallLink = mApp.getApplicationInfo().dataDir + SHARED_FALCON_RUNTIME_LINK;
            FileSystemHelper.symlink(webviewInstallDir, sharedInstallLink);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Post-order recursive delete that keeps dir itself, so callers delete it separately; it
     * continues past failures and returns false if any entry survived, and true when listFiles
     * yields null.
     */
    public static boolean deleteContents(File dir) {
        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    success &= deleteContents(file);
                }
                if (!file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Validates the temp directory before it replaces the fixed one: falcon.prop (written by
     * handleInstallComplete) must name a version, the apk must load, and its versionName must
     * match. A temp directory without falcon.prop records -103; with no temp directory at all
     * nothing happens.
     */
    private void renameTempLocalRuntime(String tempInstallRuntimeDir) {
        File propFile = new File(tempInstallRuntimeDir, PROPERTY_FILE);

        String version = "";
        if (propFile.exists()) {
            Properties versionProp = new Properties();
            try {
                FileInputStream localRuntimePropStream = new FileInputStream(propFile);
                versionProp.load(localRuntimePropStream);
                // getProperty yields null for a missing key and isEmpty treats null as empty; on
                // an IOException version stays "", so -101 is recorded and the following -102 is
                // dropped by the first-error rule.
                version = versionProp.getProperty(VERSION_PROP);
                localRuntimePropStream.close();
            } catch (IOException e) {
                setLoadError(-101, e.getMessage());
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(version)) {
                setLoadError(-102, "");
                return;
            }

            PackageInfo tmpInfo = getRuntimeFromPath(tempInstallRuntimeDir, new RuntimeLoadCallback() {
                @Override
                public void onError(Throwable e) {
                    setLoadError(-100, e.getMessage());
                }

                @Override
                public void onLibraryMissing() {
                    setLoadError(-104, "");
                }

                @Override
                public void onLibraryDirMissing() {
                    setLoadError(-105, "");
                }

                @Override
                public void onRuntimeUnavailable() {
                    setLoadError(-106, "");
                }

                @Override
                public void onAbiMismatch(String supportedABI) {
                    setLoadError(-110, supportedABI);
                }
            });
            // The callback has already recorded why loading failed.
            if (tmpInfo == null) return;

            // Message format is "<prop version> vs <archive versionName>".
            if (!version.equals(tmpInfo.versionName)) {
                setLoadError(-109, version + " vs " + tmpInfo.versionName);
                return;
            }

            File mLocalRuntimeDir = new File(mApp.getApplicationInfo().dataDir + LOCAL_FALCON_RUNTIME_DIR);

            // The old install is removed first because renaming onto an existing non-empty
            // directory fails; if it still exists afterwards, -108 is recorded instead of
            // attempting the rename.
            if (mLocalRuntimeDir.exists()) {
                deleteContents(mLocalRuntimeDir);
                mLocalRuntimeDir.delete();
            }

            if (!mLocalRuntimeDir.exists()) {
                if (!new File(tempInstallRuntimeDir).renameTo(mLocalRuntimeDir)) {
                    setLoadError(-107, "");
                    return;
                }
            } else {
                setLoadError(-108, "");
                return;
            }
        } else if (new File(tempInstallRuntimeDir).exists()) {
            setLoadError(-103, tempInstallRuntimeDir);
            return;
        }
    }



    /**
     * onCompleted receives 0 on success, otherwise the InstallResult code and message of the
     * failing step.
     */
    public interface OnInstallStatusListener {
        void onStartInstall();
        void onProgressUpdate(int percent);
        void onCompleted(int errCode, String errMessage);
    }

    /**
     * Single slot: every install entry point overwrites it before the busy check, so a call made
     * while a task runs redirects that task's completion to the new listener;
     * handleInstallComplete and the timeout clear it after notifying.
     */
    private OnInstallStatusListener mListener;

    /**
     * Non-null while an install runs; each install method returns early when it is set, and
     * handleInstallComplete or the timeout clears it.
     */
    private AsyncTask<String, String, InstallResult> mExtraTask;

    /**
     * Code 0 means success; other codes are the negative install error codes used throughout this
     * class.
     */
    static class InstallResult {
        int code;
        String message;

        InstallResult() {
            code = 0;
            message = "";
        }

        InstallResult(int errCode, String errMessage) {
            code = errCode;
            message = errMessage;
        }

        boolean isSuccess() {
            return code == 0;
        }

    }

    private void handleInstallStart(OnInstallStatusListener listener) {
        if (mListener != null) {
            mListener.onStartInstall();
        }
    }


    /**
     * On success it reparses the extracted apk, writes falcon.prop so renameTempLocalRuntime
     * accepts the directory, writes version.txt, caches the runtime and stores its version code,
     * then tries the rename. If the engine is already loaded the rename is skipped and the temp
     * directory stays ready for a later tryRenameTempLocalRuntime. Completion goes to mListener.
     */
    private void handleInstallComplete(final InstallResult result, OnInstallStatusListener listener) {
        mExtraTask = null;
        if (result.isSuccess()) {
            int installedVersionCode = 0;
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
            InstallResult mInstallResult = result;
            try {
                PackageManager pm = mApp.getPackageManager();
                PackageInfo tempRuntimeInfo = pm.getPackageArchiveInfo(mApp.getApplicationInfo().dataDir + LOCAL_TEMP_FALCON_RUNTIME_DIR + "/falcon.apk", PackageManager.GET_META_DATA);
                // getPackageArchiveInfo returns null for an unparseable archive, reported as -204.
                if (tempRuntimeInfo == null) {
                    mInstallResult = new InstallResult(-204, "");
                } else {
                    Properties versionProp = new Properties();
                    versionProp.setProperty(VERSION_PROP, tempRuntimeInfo.versionName);
                    String propFilePath = mApp.getApplicationInfo().dataDir + LOCAL_TEMP_FALCON_RUNTIME_DIR + "/" + PROPERTY_FILE;
                    FileOutputStream propFileStream = new FileOutputStream(propFilePath);
                    versionProp.store(propFileStream, "");
                    propFileStream.close();


                    writeFalconVersionInfo(tempRuntimeInfo.versionName, mApp.getApplicationInfo().dataDir + LOCAL_TEMP_FALCON_RUNTIME_DIR);
                    // Also creates the fixed directory if needed; when the rename then runs, that
                    // directory is deleted and replaced by the temp one.
                    writeFalconVersionInfo(tempRuntimeInfo.versionName, mApp.getApplicationInfo().dataDir + LOCAL_FALCON_RUNTIME_DIR);

                    installedVersionCode = tempRuntimeInfo.versionCode;

                    Log.d(TAG, "propFile write ready: " + new File(propFilePath).getAbsolutePath());
                    // Only a provisional cache: a successful rename path runs updateProvider,
                    // which clears it and searches again.
                    setCurrentRuntime(tempRuntimeInfo);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                mInstallResult = new InstallResult(-220, e.getMessage());
            } finally {
                StrictMode.setThreadPolicy(old);
            }

            // Version code and rename only follow when the post-processing above also succeeded.
            if (mInstallResult.code == 0) {
                setInstalledVersionCode(installedVersionCode);
                tryRenameTempLocalRuntime();
            }

            // With no listener the app restarts itself: its launch activity is started with
            // CLEAR_TOP and the current process exits.
            if (mListener != null) {
                mListener.onCompleted(mInstallResult.code, mInstallResult.message);
                mListener = null;
            } else {
                Intent launchIntent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mApp.startActivity(launchIntent);
                System.exit(0);
            }
        } else {
            if (mListener != null) {
                mListener.onCompleted(result.code, result.message);
                mListener = null;
            }
        }
    }

    /**
     * Creates the directory when missing and overwrites version.txt with the bare versionName.
     */
    private void writeFalconVersionInfo(String versionName, String versionFile) throws IOException {
        if (!new File(versionFile).exists()) {
            new File(versionFile).mkdirs();
        }
        FileWriter versionFileWriter = new FileWriter(versionFile + "/version.txt");
        versionFileWriter.write(versionName);
        versionFileWriter.close();
    }

    /**
     * Takes a 7z archive directly, extracts it into the temp directory and verifies the extracted
     * apk; extra7Zip results above 0 count as success, 0 maps to -201, negatives to -217. No
     * timeout is scheduled for this path.
     */
    public void extraRuntime7z(String srcFile, OnInstallStatusListener listener) {
        Log.d(TAG, "Call ExtraRuntime 7Z:"+ srcFile);
        mListener = listener;
        if (mExtraTask != null) return;
        mExtraTask = new AsyncTask<String, String, InstallResult>() {

            @Override
            protected InstallResult doInBackground(String... params) {
                Log.d(TAG, "Enter ExtraRuntime 7Z");
                StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
                InstallResult result;
                try {
                    File extractFolder = new File(mApp.getApplicationInfo().dataDir + LOCAL_TEMP_FALCON_RUNTIME_DIR);
                    // Empties a leftover directory but keeps it; mkdirs then guarantees it exists.
                    if (extractFolder.exists()) {
                        deleteContents(extractFolder);
                    }
                    extractFolder.mkdirs();

                    int retCode = FileSystemHelper.extra7Zip(params[0], extractFolder.getAbsolutePath());
                    if (retCode > 0) {
                        // Applies mode 0644 recursively before verification and later loading.
                        FileSystemHelper.chmodFolder(extractFolder, "0644", true);
                        result = SignatureVerifier.verifyApk(extractFolder.getAbsolutePath());
                    } else if (retCode == 0) {
                        result = new InstallResult(-201, "");
                    } else {
                        result = new InstallResult(-217, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new InstallResult(-202, e.getMessage());
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }
                return result;
            }

            protected void onPostExecute(InstallResult result) {
                handleInstallComplete(result, listener);
            }

        };
        mExtraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, srcFile);
    }

    /**
     * Builds newFile from oldFile plus the bsdiff patch; the patch file is deleted whatever the
     * result, and success also requires a non-empty regular output file.
     */
    private boolean patchFile(File oldFile, File newFile, File diffFile) {
        int ret = BsPatchHelper.bspatch(
                oldFile.getAbsolutePath(),
                newFile.getAbsolutePath(),
                diffFile.getAbsolutePath()
        );

        diffFile.delete(); // 删除差分文件

        if (ret != 0) {
            Log.e(TAG, "patch file: " + newFile.getAbsolutePath() + " ret: " + ret);
        }
        return ret == 0 && newFile.isFile() && newFile.length() > 0;
    }

    /**
     * 增量引擎升级流程：
     * 读取update.json，逐个对apk内的文件进行patch操作
     * @return 成功 - code为0的结果, 失败 - 带错误码的结果。
     */
    public InstallResult patchRuntimeDiff(File updateDir, File oldRuntimeDir) {
        try {
            FileInputStream updateJsonStream = new FileInputStream(new File(updateDir, "update.json"));
            byte[] jsonBytes = new byte[updateJsonStream.available()];
            updateJsonStream.read(jsonBytes);
            updateJsonStream.close();

            JSONObject updateJson = new JSONObject(new String(jsonBytes, "UTF-8"));
            updateJson.optString("from", "");
            updateJson.optString("to", "");

            JSONArray filesJson = updateJson.optJSONArray("files");
            if (filesJson == null) {
                return new InstallResult(-210, "");
            }

            for (int i = 0; i < filesJson.length(); i++) {
                JSONObject fileJson = filesJson.optJSONObject(i);
                // Non-object entries and entries without a path are skipped rather than treated as
                // errors.
                if (fileJson == null) continue;

                String relativePath = fileJson.optString("path", "");

                String oldSha256 = "";
                String newSha256 = "";
                JSONObject oldFile = fileJson.optJSONObject("old");
                JSONObject newFile = fileJson.optJSONObject("new");

                if (oldFile != null) {
                    oldSha256 = oldFile.optString("sha256", "");
                }
                if (newFile != null) {
                    newSha256 = newFile.optString("sha256", "");
                }

                if (!TextUtils.isEmpty(relativePath)) {
                    File mOldFile = new File(oldRuntimeDir, relativePath);
                    File mNewFile = new File(updateDir, relativePath);

                    if (!mOldFile.exists()) {
                        return new InstallResult(-213, relativePath);
                    }

                    if (!FileSystemHelper.checkSha256(mOldFile, oldSha256)) {
                        return new InstallResult(-214, relativePath);
                    }

                    if (!patchFile(mOldFile, mNewFile, new File(updateDir, relativePath + ".bsdiff"))) {
                        return new InstallResult(-211, relativePath);
                    }

                    if (!mNewFile.exists()) {
                        return new InstallResult(-215, relativePath);
                    }

                    if (!FileSystemHelper.checkSha256(mNewFile, newSha256)) {
                        return new InstallResult(-216, relativePath);
                    }
                }
            }
        } catch (Throwable e) {
            return new InstallResult(-209, e.getMessage());
        }
        return new InstallResult();
    }

    /**
     * Verifies the package signature, copies its runtime.7z entry to dataDir/runtime.7z, extracts
     * it into the temp directory and patches it against the installed runtime, so success depends
     * on an existing local install matching the diff's old hashes. The copy is deleted after
     * extraction.
     */
    public void extractRuntimeDiffApk(String srcFile, OnInstallStatusListener listener) {
        Log.d(TAG, "Call extractRuntimeDiffApk:"+ srcFile);
        mListener = listener;
        if (mExtraTask != null) return;
        mExtraTask = new AsyncTask<String, String, InstallResult>() {

            @Override
            protected InstallResult doInBackground(String... params) {
                long time = System.currentTimeMillis();
                StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
                InstallResult result;
                try {
                    Log.d(TAG, "Enter extractRuntimeDiffApk");
                    // srcFile and params[0] are the same string, since the task is executed with
                    // srcFile as its only argument.
                    result = SignatureVerifier.verifyPackageSignature(srcFile);
                    if (!result.isSuccess()) return result;

                    File tempPath = new File(mApp.getApplicationInfo().dataDir + LOCAL_TEMP_FALCON_RUNTIME_DIR);
                    if (tempPath.exists()) {
                        deleteContents(tempPath);
                    }
                    tempPath.mkdirs();

                    JarFile jarFile = new JarFile(params[0]);
                    JarEntry jarAssetsFile = jarFile.getJarEntry("runtime.7z");
                    InputStream is = jarFile.getInputStream(jarAssetsFile);

                    File runtime7zFile = new File(mApp.getApplicationInfo().dataDir + "/runtime.7z");
                    OutputStream os = new FileOutputStream(runtime7zFile);
                    byte[] bt = new byte[128 * 1024];
                    int len = 0;
                    while ((len = is.read(bt)) != -1) {
                        os.write(bt, 0, len);
                    }
                    is.close();
                    os.flush();
                    os.close();

                    jarFile.close();
                    int retCode = FileSystemHelper.extra7Zip(runtime7zFile.getAbsolutePath(), tempPath.getAbsolutePath());
                    runtime7zFile.delete();
                    Log.d(TAG, "decompression cost " + (System.currentTimeMillis() - time) + " ms");

                    // The patch result becomes the task result, so handleInstallComplete treats
                    // the patched temp directory as the new runtime only when every file checked
                    // out.
                    if (retCode > 0) {
                        FileSystemHelper.chmodFolder(tempPath, "0644", true);

                        File runtimeDir = new File(mApp.getApplicationInfo().dataDir + LOCAL_FALCON_RUNTIME_DIR);
                        return patchRuntimeDiff(tempPath, runtimeDir);
                    } else if (retCode == 0) {
                        result = new InstallResult(-201, "");
                    } else {
                        result = new InstallResult(-217, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new InstallResult(-202, e.getMessage());
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }
                return result;
            }

            protected void onPostExecute(InstallResult result) {
                handleInstallComplete(result, mListener);
            }

        };
        mExtraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, srcFile);
    }

    /**
     * The wrapper is always non-null, so handleInstallComplete never takes its restart branch for
     * this entry point; an install stat is uploaded on every completion before the caller's
     * listener is notified.
     */
    public void extraRuntimeAPK(String srcFile, final OnInstallStatusListener listener) {
        Log.d(TAG, "Call extraRuntimeAPK:"+ srcFile);

        installLocalRuntime(srcFile, new OnInstallStatusListener() {

            @Override
            public void onStartInstall() {
                if (listener != null) {
                    listener.onStartInstall();
                }
            }

            @Override
            public void onProgressUpdate(int percent) {
                if (listener != null) {
                    listener.onProgressUpdate(percent);
                }
            }

            @Override
            public void onCompleted(int errCode, String errMessage) {
                StatUpload.uploadFalconInstall(mApp, 0, 0, 0, errCode, errMessage, "0");
                if (listener != null) {
                    listener.onCompleted(errCode, errMessage);
                }
            }
        });

    }


    /**
     * Same extraction as the diff path without patching: a verified package whose runtime.7z
     * extracts successfully completes with code 0. A timeout is armed after the task starts.
     */
    public void installLocalRuntime(String srcFile, OnInstallStatusListener listener) {
        mListener = listener;
        if (mExtraTask != null) return;

        mExtraTask = new AsyncTask<String, String, InstallResult>() {

            @Override
            protected InstallResult doInBackground(String... params) {
                Log.d(TAG, "Enter extraRuntimeAPK");
                long time = System.currentTimeMillis();
                StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
                InstallResult result;
                try {
                    result = SignatureVerifier.verifyPackageSignature(srcFile);
                    if (!result.isSuccess()) return result;

                    File tempPath = new File(mApp.getApplicationInfo().dataDir + LOCAL_TEMP_FALCON_RUNTIME_DIR);
                    if (tempPath.exists()) {
                        deleteContents(tempPath);
                    }
                    tempPath.mkdirs();

                    JarFile jarFile = new JarFile(params[0]);
                    JarEntry jarAssetsFile = jarFile.getJarEntry("runtime.7z");
                    InputStream is = jarFile.getInputStream(jarAssetsFile);

                    File runtime7zFile = new File(mApp.getApplicationInfo().dataDir + "/runtime.7z");
                    
                    OutputStream os = new FileOutputStream(runtime7zFile);
                    byte[] bt = new byte[128 * 1024];
                    int len = 0;
                    while ((len = is.read(bt)) != -1) {
                        os.write(bt, 0, len);
                    }
                    is.close();
                    os.flush();
                    os.close();

                    jarFile.close();
                    int retCode = FileSystemHelper.extra7Zip(
                            runtime7zFile.getAbsolutePath(),
                            tempPath.getAbsolutePath());
                    
                    runtime7zFile.delete();
                    Log.d(TAG, "decompression cost " + (System.currentTimeMillis() - time) + " ms");
                    if (retCode > 0) {
                        FileSystemHelper.chmodFolder(tempPath, "0644", true);
                        result = new InstallResult();
                    } else if (retCode == 0) {
                        result = new InstallResult(-201, "");
                    } else {
                        result = new InstallResult(-217, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new InstallResult(-202, e.getMessage());
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }
                return result;
            }

            protected void onPostExecute(InstallResult result) {
                // A task that timed out or was replaced no longer owns mExtraTask, so its late
                // result is dropped.
                if (mExtraTask != this) return;
                handleInstallComplete(result, mListener);
            }

        };
        mExtraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, srcFile);

        // Captures this run's task so the delayed check only fires for the same install.
        final AsyncTask nowTask = mExtraTask;
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mExtraTask == nowTask && mListener != null) {
                    mListener.onCompleted(-212, "Extract Timeout");
                    // Clearing the task lets a new install start even though the timed-out
                    // background work may still be running; its late result is then ignored.
                    mExtraTask = null;
                    mListener = null;
                }
            }
        }, EXTRACT_INSTALL_TIMEOUT_MS);
    }

    /**
     * Prefers x86 when either ABI string is x86. Example: CPU_ABI "armeabi-v7a" with CPU_ABI2
     * "x86" gives "x86".
     */
    String getRealCPUABI() {
        if (Build.CPU_ABI.equals("x86") || Build.CPU_ABI2.equals("x86")) {
            return "x86";
        } else {
            return Build.CPU_ABI;
        }
    }
    
    /**
     * Deletes the install directory, clears the stored version code to 0 and reselects the runtime.
     */
    public void uninstallLocalRuntime() {
        File installDir = new File(mApp.getApplicationInfo().dataDir + LOCAL_FALCON_RUNTIME_DIR);
        if (installDir.exists()) {
            deleteContents(installDir);
            installDir.delete();
        }
        setInstalledVersionCode(0);
        updateProvider();
    }

    /**
     * -1 marks the value as not yet loaded from preferences.
     */
    private int mInstalledVersionCode = -1;
    /**
     * Loads lazily; if the preference is also unset, it runs a selection and stores the chosen
     * version, 0 when nothing was found, so later calls return that without searching again.
     */
    public int getInstalledVersionCode() {
        if (mInstalledVersionCode == -1) {
            SharedPreferences prefs = mApp.getSharedPreferences("falcon_runtime_manager", 0);
            mInstalledVersionCode = prefs.getInt("falcon_installed_runtime_version_code", -1);

            if (mInstalledVersionCode == -1) {
                getCurrentRuntime(); // force setcurrent
                setInstalledVersionCode(getSelectedRuntimeVersion());
            }
        }
        return mInstalledVersionCode;
    }

    /**
     * Skips the write when the cached value already matches; while the cache is still -1 any value
     * is written.
     */
    public void setInstalledVersionCode(int installedVersionCode) {
        if (this.mInstalledVersionCode == installedVersionCode) return;

        SharedPreferences prefs = mApp.getSharedPreferences("falcon_runtime_manager", 0);
        SharedPreferences.Editor prefEd =  prefs.edit();
        prefEd.putInt("falcon_installed_runtime_version_code", installedVersionCode);
        prefEd.apply();

        this.mInstalledVersionCode = installedVersionCode;
    }


    private static String sDeviceABI;
    /**
     * Scans /system/build.prop for the first ro.product.cpu.abi line and falls back to
     * Build.CPU_ABI when the file or key is missing. Example: "ro.product.cpu.abi=x86" yields
     * "x86". An empty result is not treated as cached, so the next call scans again.
     */
    private static String getDefaultDeviceABI()  {
        if (!TextUtils.isEmpty(sDeviceABI)) {
            return sDeviceABI;
        }

        String userspaceABI = Build.CPU_ABI;
        
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/system/build.prop"));
            while(true) {
                String next = scanner.hasNextLine() ? scanner.nextLine() : null;
                if (next == null) {
                    break;
                } else if (next.startsWith("ro.product.cpu.abi=")) {
                    userspaceABI = next.substring("ro.product.cpu.abi=".length());
                    break;
                }
            }
        } catch (FileNotFoundException ignored) {

        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        sDeviceABI = userspaceABI;
        return sDeviceABI;
    }
}
