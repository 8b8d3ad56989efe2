/*
 * A thin static layer over PrefHelper: every accessor reads or writes one preference key, and each
 * getter names the default it returns when the key is absent. Several methods are aliases that end
 * on the same key, so either name sees the other's value. Apart from parsing a string user id, the
 * one method with logic of its own is saveSearchKeyword, which rebuilds the stored keyword list on
 * each save.
 */
package com.iqiyi.openqiju.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.openqiju.sharedpreference.PrefHelper;

/**
 * The login, settings and one-time flags of the app, one key per value; the keys of the values
 * that PrefUtils also keeps are PrefUtils' own, so both see one login.
 */
public class UserPrefs {
    /**
     * These strings are the keys stored on the device; renaming one leaves the value under the old
     * key unread.
     */
    private static final String UID = "uid";
    private static final String TOKEN = "token";
    private static final String NICKNAME = "nickname";
    private static final String AUTH_COOKIE = "authcookie";
    private static final String PHONE = "phone";
    private static final String AREA_CODE = "areaCode";
    private static final String AVATAR = "avatar";
    private static final String NEW_USER = "newUser";
    private static final String MODIFY_INFO_PROMPT = "modifyInfoPrompt";
    private static final String PASSWORD_PROMPT = "passwordPrompt";
    private static final String FIRST_LAUNCH = "firstLaunch";
    private static final String APP_VERSION = "appVersion";
    private static final String LATEST_VERSION = "latestVersion";
    private static final String VERSION_CHECK_TIME = "versionUpdateTime";
    private static final String PUSH_ON = "pushServiceOn";
    private static final String MIPUSH_APP_ID = "appIdForMiPush";
    private static final String MIPUSH_APP_KEY = "appKeyForMiPush";
    private static final String XIAOMI_REG_ID = "xiaomiRegId";
    private static final String HUAWEI_TOKEN = "tokenForHuaweiPush";
    private static final String DEVICE_BRAND = "phoneBrand";
    private static final String DEBUG = "debugSwitch";
    private static final String RATING_DISABLED = "ratingDisabled";
    private static final String RATING_TIME = "nextRatingTime";
    private static final String RATING_INTERVAL_DAYS = "ratingIntervalDays";
    private static final String SEARCH_KEYWORDS = "searchKeywords";
    private static final String DATA_DIR_NAME = "CURRENT_DB_NAME";
    private static final String MODEL_PATH = "modelPath";
    private static final String GUIDE_SHOWN = "guideShown";
    private static final String SCROLL_GUIDE_SHOWN = "scrollGuideShown";
    /**
     * The cap on stored search keywords, counting the new one.
     */
    private static final int MAX_SEARCH_KEYWORDS = 10;

    // ids and session
    public static long getUserId(Context c) { return PrefHelper.getLong(c, UID, 0L); }
    public static void saveUserId(Context c, long uid) { PrefHelper.putLong(c, UID, uid); }
    /**
     * A null or empty id stores 0, which MeetingUtils.refresh reads as "no user". Any other text
     * must parse as a long, or Long.parseLong throws NumberFormatException, as it does for "12a".
     */
    public static void saveUserId(Context c, String uid) { saveUserId(c, TextUtils.isEmpty(uid) ? 0L : Long.parseLong(uid)); }
    public static String getToken(Context c) { return PrefHelper.getString(c, TOKEN, ""); }
    /**
     * Reads the same key as getToken.
     */
    public static String getUserToken(Context c) { return getToken(c); }
    public static void saveToken(Context c, String token) { PrefHelper.putString(c, TOKEN, token); }
    public static String getAuthCookie(Context c) { return PrefHelper.getString(c, AUTH_COOKIE, ""); }
    public static void saveAuthCookie(Context c, String cookie) { PrefHelper.putString(c, AUTH_COOKIE, cookie); }
    public static void saveNickname(Context c, String name) { PrefHelper.putString(c, NICKNAME, name); }
    public static String getUserName(Context c) { return PrefHelper.getString(c, NICKNAME, ""); }

    // phone, area code and avatar
    public static String getPhone(Context c) { return PrefHelper.getString(c, PHONE, ""); }
    public static void savePhone(Context c, String phone) { PrefHelper.putString(c, PHONE, phone); }
    /**
     * setPhone and savePhoneNum both write the PHONE key through savePhone.
     */
    public static void setPhone(Context c, String phone) { savePhone(c, phone); }
    public static void savePhoneNum(Context c, String phone) { savePhone(c, phone); }
    public static void saveAreaCode(Context c, Integer area) { PrefHelper.putInt(c, AREA_CODE, area); }
    /**
     * Writes the same key as saveAreaCode.
     */
    public static void setAreaCode(Context c, Integer area) { saveAreaCode(c, area); }
    public static void saveAvatar(Context c, String avatar) { PrefHelper.putString(c, AVATAR, avatar); }
    /**
     * Writes the same key as saveAvatar.
     */
    public static void saveAvatarUrl(Context c, String avatar) { saveAvatar(c, avatar); }

    // flags
    public static void saveNewUser(Context c, boolean isNew) { PrefHelper.putBoolean(c, NEW_USER, isNew); }
    /**
     * Defaults to true, so the prompt shows until setModifyInfoPrompt(false) is stored.
     */
    public static boolean needModifyInfoPrompt(Context c) { return PrefHelper.getBoolean(c, MODIFY_INFO_PROMPT, true); }
    public static void setModifyInfoPrompt(Context c, boolean need) { PrefHelper.putBoolean(c, MODIFY_INFO_PROMPT, need); }
    /**
     * isUserInfoIncomplete and setUserInfoIncomplete share the MODIFY_INFO_PROMPT key with the
     * prompt methods, so clearing one clears the other.
     */
    public static boolean isUserInfoIncomplete(Context c) { return needModifyInfoPrompt(c); }
    public static void setUserInfoIncomplete(Context c, boolean incomplete) { setModifyInfoPrompt(c, incomplete); }
    /**
     * Also defaults to true until false is stored.
     */
    public static boolean needPasswordPrompt(Context c) { return PrefHelper.getBoolean(c, PASSWORD_PROMPT, true); }
    public static void setPasswordPrompt(Context c, boolean need) { PrefHelper.putBoolean(c, PASSWORD_PROMPT, need); }
    /**
     * True until a false value is stored, which setAgreementAccepted does.
     */
    public static boolean isFirstLaunch(Context c) { return PrefHelper.getBoolean(c, FIRST_LAUNCH, true); }
    // PortActivity passes false once the agreement is accepted: the launch is no longer the first.
    public static void setAgreementAccepted(Context c, boolean firstLaunch) { PrefHelper.putBoolean(c, FIRST_LAUNCH, firstLaunch); }
    public static boolean isGuideShown(Context c) { return PrefHelper.getBoolean(c, GUIDE_SHOWN, false); }
    public static void setGuideShown(Context c, boolean shown) { PrefHelper.putBoolean(c, GUIDE_SHOWN, shown); }
    public static boolean isScrollGuideShown(Context c) { return PrefHelper.getBoolean(c, SCROLL_GUIDE_SHOWN, false); }
    public static void setScrollGuideShown(Context c, boolean shown) { PrefHelper.putBoolean(c, SCROLL_GUIDE_SHOWN, shown); }

    // versions and times: the guide record is the version the app last started with
    public static String getGuideRecord(Context c) { return PrefHelper.getString(c, APP_VERSION, ""); }
    public static void saveAppVersion(Context c, String version) { PrefHelper.putString(c, APP_VERSION, version); }
    /**
     * Returns "" when no latest version has been saved.
     */
    public static String getLastVersion(Context c) { return PrefHelper.getString(c, LATEST_VERSION, ""); }
    public static void saveLatestVersion(Context c, String version) { PrefHelper.putString(c, LATEST_VERSION, version); }
    /**
     * -1 means no check time has been saved yet.
     */
    public static long getLastCheckTime(Context c) { return PrefHelper.getLong(c, VERSION_CHECK_TIME, -1L); }
    public static void saveTimeStamp(Context c, long time) { PrefHelper.putLong(c, VERSION_CHECK_TIME, time); }

    // push
    public static boolean isPushEnabled(Context c) { return PrefHelper.getBoolean(c, PUSH_ON, true); }
    public static void setPushEnabled(Context c, boolean on) { PrefHelper.putBoolean(c, PUSH_ON, on); }
    public static String getPushAppId(Context c) { return PrefHelper.getString(c, MIPUSH_APP_ID, ""); }
    public static void setPushAppId(Context c, String id) { PrefHelper.putString(c, MIPUSH_APP_ID, id); }
    public static String getPushAppKey(Context c) { return PrefHelper.getString(c, MIPUSH_APP_KEY, ""); }
    public static void setPushAppKey(Context c, String key) { PrefHelper.putString(c, MIPUSH_APP_KEY, key); }
    /**
     * The MiPush names are aliases of the push app id and key and use the same keys.
     */
    public static String getMiPushAppId(Context c) { return getPushAppId(c); }
    public static void setMiPushAppId(Context c, String id) { setPushAppId(c, id); }
    public static String getMiPushAppKey(Context c) { return getPushAppKey(c); }
    public static void setMiPushAppKey(Context c, String key) { setPushAppKey(c, key); }
    public static String getXiaomiRegId(Context c) { return PrefHelper.getString(c, XIAOMI_REG_ID, ""); }
    public static void saveXiaomiRegId(Context c, String regId) { PrefHelper.putString(c, XIAOMI_REG_ID, regId); }
    public static void saveHuaweiPushToken(Context c, String token) { PrefHelper.putString(c, HUAWEI_TOKEN, token); }
    public static String getDeviceBrand(Context c) { return PrefHelper.getString(c, DEVICE_BRAND, ""); }
    public static void setDeviceBrand(Context c, String brand) { PrefHelper.putString(c, DEVICE_BRAND, brand); }

    // debug and rating
    public static boolean isDebugMode(Context c) { return PrefHelper.getBoolean(c, DEBUG, false); }
    public static void setDebugMode(Context c, boolean on) { PrefHelper.putBoolean(c, DEBUG, on); }
    public static boolean isRatingDisabled(Context c) { return PrefHelper.getBoolean(c, RATING_DISABLED, false); }
    /**
     * Writes the key that isRatingDisabled reads.
     */
    public static void setRatingDismissed(Context c, boolean disabled) { PrefHelper.putBoolean(c, RATING_DISABLED, disabled); }
    /**
     * Reads the key that setNextRatingTime writes; returns 0 when none is stored.
     */
    public static long getLastRatingTime(Context c) { return PrefHelper.getLong(c, RATING_TIME, 0L); }
    public static void setNextRatingTime(Context c, long time) { PrefHelper.putLong(c, RATING_TIME, time); }
    /**
     * Seven days when no interval is stored.
     */
    public static int getRatingIntervalDays(Context c) { return PrefHelper.getInt(c, RATING_INTERVAL_DAYS, 7); }

    // search history: comma-separated, newest first, without repeats
    public static String getSearchKeywords(Context c) { return PrefHelper.getString(c, SEARCH_KEYWORDS, ""); }
    public static void setSearchKeywords(Context c, String keywords) { PrefHelper.putString(c, SEARCH_KEYWORDS, keywords); }
    /**
     * An alias of saveSearchKeyword.
     */
    public static void handleSearch(Context c, String keyword) { saveSearchKeyword(c, keyword); }

    public static void saveSearchKeyword(Context c, String keyword) {
        // Null, empty and blank keywords are dropped; for example, "  " trims to empty and returns
        // here.
        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) {
            return;
        }
        // Commas become spaces, so one keyword cannot split into two entries on the next read.
        keyword = keyword.trim().replace(",", " ");
        StringBuilder sb = new StringBuilder(keyword);
        int count = 1;
        // An empty history splits into one empty string, which the isEmpty test below skips.
        for (String old : getSearchKeywords(c).split(",")) {
            // count starts at 1 for the new keyword and rises only for old entries that pass the
            // first two tests, so at most nine old ones are appended, giving ten in all. For
            // example, history "b,a" with keyword "a" gives "a,b": "b" is kept, the old "a" is
            // dropped as a repeat, and the new "a" leads.
            if (!TextUtils.isEmpty(old) && !old.equals(keyword) && count++ < MAX_SEARCH_KEYWORDS) {
                sb.append(',').append(old);
            }
        }
        // The whole list is rewritten on each save, newest entry first.
        setSearchKeywords(c, sb.toString());
    }

    // storage
    public static String getUserDataDirName(Context c) { return PrefHelper.getString(c, DATA_DIR_NAME, ""); }
    public static void setUserDataDirName(Context c, String name) { PrefHelper.putString(c, DATA_DIR_NAME, name); }
    public static String getModelPath(Context c) { return PrefHelper.getString(c, MODEL_PATH, ""); }
}
