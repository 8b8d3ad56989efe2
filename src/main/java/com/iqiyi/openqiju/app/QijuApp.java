/*
 * Sets up the process-wide services when the application starts, then acts as a static registry
 * that the rest of the app reads and writes. onCreate stores the instance first, because every
 * static helper such as getContext or startMainService goes through it. It then sets up image
 * loading, databases, storage, push, crash reporting, toasts, logging and restart-on-crash, fills
 * the default meeting repeat choices and registers a foreground listener. The current user, the
 * registered activities, the repeat types and the version-check flags live in static fields shared
 * by all callers, and exitApp finishes the activities, stops the main service and clears the
 * cached user data.
 */
package com.iqiyi.openqiju.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.renvaza.common.DeviceIdentifier;
import com.renvaza.core.log.Logger2;
import com.iqiyi.huaweipush.HuaweiPushHelper;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.database.dao.ContactDaoManager;
import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.manager.CrashReportSenderFactory;
import com.iqiyi.openqiju.manager.CrashReportUploader;
import com.iqiyi.openqiju.manager.ForegroundTracker;
import com.iqiyi.openqiju.manager.StorageManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.MeetingRepeat;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.service.MainService;
import com.iqiyi.openqiju.ui.activity.PortActivity;
import com.iqiyi.openqiju.ui.widget.toast.CustomToast;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.AppUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.Md5Utils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.mm.crash.breakpad.Breakpad;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zxy.recovery.core.Recovery;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA reads this annotation during ACRA.init in initCrashReporting: a crash shows the toast text
 * resource, and the listed fields are passed to reports sent through CrashReportSenderFactory.
 */
@ReportsCrashes(mode = ReportingInteractionMode.TOAST,
        reportSenderFactoryClasses = CrashReportSenderFactory.class,
        customReportContent = {
                ReportField.USER_COMMENT,
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME,
                ReportField.BRAND,
                ReportField.PHONE_MODEL,
                ReportField.STACK_TRACE,
                ReportField.USER_CRASH_DATE},
        resToastText = R.string.qiju_acra_toast)
public class QijuApp extends Application {
    // Set in onCreate; every static accessor below dereferences it, so none of them may be called
    // before the application object is created.
    private static QijuApp instance;
    // Current user: replaced by setUserInfo, set to null by exitApp and recreated empty on the
    // next getUserInfo call.
    private static UserInfo userInfo;
    private static Boolean debugMode = false;
    private static Boolean initFlag = false;
    // Filled with four entries by initRepeatTypes and replaced wholesale by setRepeatTypes;
    // getRepeatTypes hands out this same list, so every caller sees the shared copy.
    private static List<MeetingRepeat> repeatTypes = new ArrayList<>();
    // Registered activities in order of registration; getTopActivity treats the last element as
    // the top one.
    private static List<Activity> activityStack = new LinkedList<Activity>();

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Application getApp() {
        return instance;
    }

    public static QijuApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return getContext();
    }

    private static boolean serviceEnabled = true;
    private static boolean running;
    private static boolean hasNewVersion;
    private static boolean newVersionDownloaded;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any init call because initPush, initLogger and others reach the context
        // through getContext, which reads instance.
        instance = this;
        userInfo = new UserInfo();

        // Init universal image loader
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Init database
        String md5DbName = Md5Utils.md5Hex("Qijuprodb");
        ContactDaoManager.getInstance().init(this, md5DbName);
        LiteOrmHolder.init(this, "ORMDB_Default");

        // Init storage manager
        StorageManager.getInstance().setAppName("QijuPro");

        initPush();
        initCrashReporting();
        ToastManager.init(instance, new CustomToast(instance));
        initLogger();
        Fresco.initialize(this);
        // Recovery is configured to restart silently into PortActivity after a crash and to
        // restore the activity stack.
        Recovery.getInstance().debug(true).recoverInBackground(false).recoverStack(true)
                .mainPage(PortActivity.class)
                .recoverEnabled(true).silent(true, Recovery.SilentMode.RESTART).init(this);

        initRepeatTypes();
        initAppLifecycle();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate runs, so that classes in secondary
        // dex files can load on older Android versions.
        android.support.multidex.MultiDex.install(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static void setUserInfo(UserInfo userInfo) {
        QijuApp.userInfo = userInfo;
    }

    // setUser and saveUserInfo are aliases; none of the three persists anything, each only
    // replaces the static field.
    public static void setUser(UserInfo userInfo) { setUserInfo(userInfo); }
    public static void saveUserInfo(UserInfo userInfo) { setUserInfo(userInfo); }

    // Never returns null: after exitApp sets the field to null, the next call creates and stores
    // an empty UserInfo.
    public static UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    public static UserInfo getCurrentUser() { return getUserInfo(); }
    public static UserInfo getLoginUser() { return getUserInfo(); }

    // A user is current once a login or the stored uid filled in the user's id.
    public static boolean hasCurrentUser() {
        return userInfo != null && userInfo.getUserId() != 0;
    }

    private void initAppLifecycle() {
        // Each return to the foreground restarts MainService when the user is logged in and the
        // service reports that it is not running; going to the background only logs.
        ForegroundTracker.getInstance(this).addCallback(new ForegroundTracker.ForegroundListener() {

            @Override
            public void onForeground() {
                LogUtil.logDebug("QijuApp", "++++ App进入前台 ++++");

                if (isLoggedIn()) {
                    if (!MainService.isRunning()) {
                        LogUtil.logDebug("QijuApp", "++++ 需要重启Service ++++");
                        QijuApp.startMainService();
                    }
                }
            }

            @Override
            public void onBackground() {
                LogUtil.logDebug("QijuApp", "---- App退至后台 ----");
            }
        });
    }

    // Appends four fixed choices, each a type key plus a localized label, in this order: no
    // repeat, weekly, every two weeks, monthly. The list is never cleared here, so a second run
    // would duplicate them.
    private void initRepeatTypes() {
        MeetingRepeat norepeat = new MeetingRepeat();
        norepeat.setRepeatType("noRepeat");
        norepeat.setRemark(getResources().getString(R.string.qiju_meetings_repeat_type_norepeat));
        repeatTypes.add(norepeat);

        MeetingRepeat everyweek = new MeetingRepeat();
        everyweek.setRepeatType("everyWeek");
        everyweek.setRemark(getResources().getString(R.string.qiju_meetings_repeat_type_repeat_everyweek));
        repeatTypes.add(everyweek);

        MeetingRepeat every2weeks = new MeetingRepeat();
        every2weeks.setRepeatType("everyTwoWeeks");
        every2weeks.setRemark(getResources().getString(R.string.qiju_meetings_repeat_type_repeat_every2weeks));
        repeatTypes.add(every2weeks);

        MeetingRepeat everymonth = new MeetingRepeat();
        everymonth.setRepeatType("everyMonth");
        everymonth.setRemark(getResources().getString(R.string.qiju_meetings_repeat_type_repeat_everymonth));
        repeatTypes.add(everymonth);
    }

    public static List<MeetingRepeat> getRepeatTypes() {
        return repeatTypes;
    }

    public static void setRepeatTypes(List<MeetingRepeat> types) {
        // Clears first, so a null argument leaves the list empty rather than unchanged.
        repeatTypes.clear();

        if (types != null) {
            repeatTypes.addAll(types);
        }
    }

    public static void startMainService() {
        Intent serviceIntent = new Intent(instance, MainService.class);
        // From Android O (API 26) the service must be started with startForegroundService, and it
        // is then expected to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            instance.startForegroundService(serviceIntent);
        } else {
            instance.startService(serviceIntent);
        }
    }

    public static void stopMainService() {
        Intent serviceIntent = new Intent(instance, MainService.class);
        instance.stopService(serviceIntent);
    }

    // Each call starts a new log file named from the user id and the current time; a user id of 42
    // yields qiju_42_ followed by the 14-digit yyyyMMddHHmmss stamp and .txt.
    public static void writeLogFile() {
        Logger2.initLogcat();
        // Write log file
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss" , Locale.CHINESE);
        String timestr = sdf.format(new Date());

        String logDirPath = StorageManager.getInstance().getSubDir("log");
        String logFilePath = logDirPath + File.separator + "qiju_" + userInfo.getUserId() + "_" + timestr + ".txt";

        File logDir = new File(logDirPath);
        // Creates the log directory tree if it is missing, before Logger2 writes into it.
        if (!logDir.exists()) {
            new File(logDirPath).mkdirs();
        }

        Logger2.log(logFilePath, "QijuPro", Logger2.LogLevel.DEBUG);
    }

    private void initLogger() {
        // Starts the file log first, then hands the same log directory to Logger2.uploadOnWifi.
        writeLogFile();
        String logDirPath = StorageManager.getInstance().getSubDir("log");
        Logger2.uploadOnWifi(getContext(), logDirPath, true);
    }

    private void initPush() {
        // Push starts only when the user preference allows it; a device that AppUtils identifies
        // takes the vendor token request, and every other device takes the AppUtils.initPush path.
        if (UserPrefs.isPushEnabled(getContext())) {
            if (AppUtils.isHuaweiDevice(getContext())) {
                HuaweiPushHelper.requestPushToken(getContext());
            } else {
                AppUtils.initPush(getContext());
            }
        }
    }

    private void initCrashReporting() {
        // ACRA handles Java exceptions using the annotation above; Breakpad writes native crash
        // dumps into StorageManager's dump path.
        ACRA.init(this);
        Breakpad.getInstance().init(StorageManager.getInstance().getDumpPath(), "qijupro");

        initCrashLogDirs();
    }

    private void initCrashLogDirs() {
        // Uploads files left by earlier runs: first the crash_log directory with false as the
        // second argument, then the dump path with true.
        CrashReportUploader.uploadCrashFiles(StorageManager.getInstance().getSubDir("crash_log"), false);
        CrashReportUploader.uploadCrashFiles(StorageManager.getInstance().getDumpPath(), true);
    }

    public static String getDeviceId_2() {
        return DeviceIdentifier.generateDeviceUuid(getContext());
    }

    public static void registerActivity(Activity activity) {
        // Adds the activity only if it is not already present, so repeated calls from one activity
        // keep a single entry at its first position.
        if (activityStack != null && activityStack.size() > 0) {
            if (!activityStack.contains(activity)) {
                activityStack.add(activity);
            }
        } else {
            activityStack.add(activity);
        }
    }

    // Removing an activity that is not in the list does nothing.
    public static void unregisterActivity(Activity activity) {
        if (activityStack != null && activityStack.size() > 0) {
            if (activityStack.contains(activity)) {
                activityStack.remove(activity);
            }
        }
    }

    public static void exitApp() {
        if (activityStack != null && activityStack.size() > 0) {
            for (Activity activity : activityStack) {
                activity.finish();
            }
        }

        stopMainService();

        // Empties each UserInfoManager cache (company users, pending users, the by-name id lookup,
        // groups and the user list) so a later login starts without the previous account's data.
        UserInfoManager.getInstance().clearCompanyUsers();
        UserInfoManager.getInstance().clearPendingUsers();
        UserInfoManager.getInstance().clearUserIdsByName();
        UserInfoManager.getInstance().clearGroups();
        UserInfoManager.getInstance().clearUserList();

        userInfo = null;
    }

    public static void exit() { exitApp(); }

    // Returns the most recently registered activity still in the list, or null when the list is
    // empty.
    public static Activity getTopActivity() {
        if (activityStack != null && activityStack.size() > 0) {
            return activityStack.get(activityStack.size() - 1);
        }

        return null;
    }

    public static Boolean getInitFlag() {
        return initFlag;
    }

    public static void setInitFlag(Boolean flag) {
        initFlag = flag;
    }

    // Compares the running version name with the last version stored in UserPrefs and returns
    // TimeAndTextUtils.isVersionLess for that pair; if either name is empty the result is false.
    public static Boolean isCredentialValid() {
        String versionName = TimeAndTextUtils.getAppVersionName(getContext());
        String lastVersion = UserPrefs.getLastVersion(getContext());
        Boolean ret = false;

        if (!TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(lastVersion)) {
            ret = TimeAndTextUtils.isVersionLess(versionName, lastVersion);
        }

        return ret;
    }

    public static void setDebugMode(Boolean mode) {
        debugMode = mode;
    }

    // Login is judged only by a non-empty auth cookie on the current user, not by the user id that
    // hasCurrentUser checks.
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUserInfo().getAuthCookie());
    }

    public static void setRunning(boolean running) {
        QijuApp.running = running;
    }

    public static boolean getRunning() {
        return running;
    }

    public static void setServiceEnabled(boolean enabled) {
        serviceEnabled = enabled;
    }

    public static void setVersionCheckResult(boolean newVersion) { hasNewVersion = newVersion; }
    public static boolean hasNewVersion() { return hasNewVersion; }
    public static void setDownloadFinished(boolean finished) { newVersionDownloaded = finished; }
    public static boolean isNewVersionDownloaded() { return newVersionDownloaded; }
    // The avatar check is on once a classifier model is stored; without one the crop could never be saved.
    public static boolean isNsfwCheckEnabled() { return !TextUtils.isEmpty(UserPrefs.getModelPath(getContext())); }
    // Login settings of this build; no login restriction is configured.
    public static Config getConfig() { return CONFIG; }
    private static final Config CONFIG = new Config();
    public static class Config { public String getLoginRestriction() { return ""; } }
}
