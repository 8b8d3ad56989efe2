/*
 * Tests UserPrefs against Robolectric's SharedPreferences with QijuApp as the application. Values
 * written by one setter must come back from their paired getter after the preferences are reloaded
 * from disk. A fresh install must give the defaults, and the search-keyword list must keep the
 * newest first, with no repeats or blanks.
 */
package com.iqiyi.openqiju.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;
import android.content.Context;

import com.iqiyi.openqiju.app.QijuApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class UserPrefsTest {

    @Test
    public void aValueSavedUnderOneNameIsReadUnderItsPairAfterARestart() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        UserPrefs.savePhoneNum(c, "13800000001");
        UserPrefs.saveToken(c, "tok");
        UserPrefs.saveUserId(c, "42");
        UserPrefs.saveAppVersion(c, "3.8.2");
        UserPrefs.setAgreementAccepted(c, false);
        UserPrefs.setMiPushAppId(c, "mi-id");
        UserPrefs.setUserInfoIncomplete(c, false);

        restartPreferences();

        assertEquals("13800000001", UserPrefs.getPhone(c));
        assertEquals("tok", UserPrefs.getUserToken(c));
        // Saved as the string "42" but read back as the long 42, so the pair converts between
        // them.
        assertEquals(42L, UserPrefs.getUserId(c));
        // saveAppVersion and getGuideRecord are a pair: the guide record reads back the version
        // saved.
        assertEquals("3.8.2", UserPrefs.getGuideRecord(c));
        assertFalse(UserPrefs.isFirstLaunch(c));
        assertEquals("mi-id", UserPrefs.getPushAppId(c));
        assertFalse(UserPrefs.needModifyInfoPrompt(c));
    }

    @Test
    public void aFreshInstallShowsTheGuideAndTheAgreementAndChecksForUpdates() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("", UserPrefs.getGuideRecord(c));
        assertTrue(UserPrefs.isFirstLaunch(c));
        // -1 and 0 are the values the test expects before anything has been saved.
        assertEquals(-1L, UserPrefs.getLastCheckTime(c));
        assertEquals(0L, UserPrefs.getUserId(c));
    }

    @Test
    public void searchKeywordsAreKeptNewestFirstWithoutRepeats() {
        Context c = RuntimeEnvironment.getApplication();
        UserPrefs.saveSearchKeyword(c, "alice");
        UserPrefs.saveSearchKeyword(c, "bob");
        // Searching for alice again is expected to move it ahead of bob instead of adding a second
        // entry.
        UserPrefs.handleSearch(c, "alice");
        // A blank keyword must leave the list unchanged.
        UserPrefs.saveSearchKeyword(c, " ");
        // The keywords come back as one comma-joined string, newest first.
        assertEquals("alice,bob", UserPrefs.getSearchKeywords(c));
    }

    /** Writes the pending values to disk and drops the cached preferences, as a new process would. */
    private static void restartPreferences() throws Exception {
        // Waits for any queued asynchronous writes, so the file holds every value before the cache
        // is dropped.
        QueuedWork.waitToFinish();
        // ContextImpl keeps loaded preferences in this static cache. Setting it to null makes the
        // next lookup read the file again.
        Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }
}
