/*
 * Robolectric tests of the app's launch path: the splash hands off to GuideActivity on a first
 * run, or straight to PortActivity once an app version is saved. The guide's skip opens
 * PortActivity, which shows an agreement popup that agreeing dismisses and the back key declines.
 * The helpers next and agreementAfterDelay drive the main looper, by polling or by advancing time,
 * because the screens act from a timer thread or after a delay. Other tests restore a saved login
 * through the shared ApiServer and check that a call while logged out opens LoginActivity.
 */
package com.iqiyi.openqiju.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.service.MainService;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.api.ApiServer;

/** The start: splash, guide, home with its agreement, and the saved login, against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class StartFlowTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Fetched once before any test runs, so every test reaches the same server through this
        // field.
        server = ApiServer.shared();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Splash opens the next screen from its 500 ms timer thread. */
    static Intent next(Activity activity, long timeoutMs) throws Exception {
        // Polls until the activity has started a screen: each round runs the tasks posted to the
        // main looper, fails once timeoutMs has passed, and sleeps 20 ms to let the timer thread
        // run; with 5000 ms that is roughly 250 rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no screen started", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return next;
    }

    private static PopupWindow agreementAfterDelay() {
        // Advances the main looper's clock by 600 ms so tasks posted with a shorter delay run,
        // then returns the newest popup the application has shown, or null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void firstLaunchGoesThroughTheGuideToHomeAndTheAgreementComesOnce() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent guide = next(splash, 5000);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        Activity guideScreen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideScreen.findViewById(R.id.tv_skip).performClick();
        Intent home = shadowOf(guideScreen).getNextStartedActivity();
        assertEquals(PortActivity.class.getName(), home.getComponent().getClassName());

        Robolectric.buildActivity(PortActivity.class, home).setup();
        PopupWindow agreement = agreementAfterDelay();
        assertNotNull(agreement);
        assertTrue(agreement.isShowing());
        agreement.getContentView().findViewById(R.id.btn_agree).performClick();
        assertFalse(agreement.isShowing());

        // A second home screen after agreeing must show no new popup: the newest popup is still
        // the one already dismissed.
        Robolectric.buildActivity(PortActivity.class).setup();
        assertTrue(agreementAfterDelay() == agreement);
    }

    @Test
    public void theBackKeyOnTheAgreementDeclinesIt() {
        PortActivity home = Robolectric.buildActivity(PortActivity.class).setup().get();
        shadowOf(home).clearNextStartedActivities();  // the permission request of onCreate
        View window = agreementAfterDelay().getContentView().getRootView();
        // The back key goes to the popup's root view as a down then up pair; declining is expected
        // to reopen the guide and finish the home screen.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(GuideActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void aLaterLaunchGoesStraightHome() throws Exception {
        // With an app version saved, the splash is expected to skip the guide.
        UserPrefs.saveAppVersion(context(), "3.8.2");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(PortActivity.class.getName(), next(splash, 5000).getComponent().getClassName());
    }

    @Test
    public void aSavedLoginIsRestoredAtHome() throws Exception {
        // Logging in on the server first gives it a user and cookie; the returned uid is what the
        // restored login must match.
        long uid = CallTestSupport.loginOnTheServer(server, "13706020001").getUserId();
        // a new process: the saved uid and cookie are all that is left of the login
        QijuApp.setUserInfo(new UserInfo());
        UserPrefs.setAgreementAccepted(context(), false);

        PortActivity home = Robolectric.buildActivity(PortActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, running main-looper tasks and sleeping 20 ms each round, until the
        // app's user carries that uid again.
        while (QijuApp.getUserInfo().getUserId() != uid) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("not logged in again", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(server.userById(uid).authcookie, QijuApp.getUserInfo().getAuthCookie());
        // the restored user goes on the signal channel
        assertEquals(MainService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        DrawerLayout drawer = home.findViewById(R.id.id_drawerLayout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    public void aCallWhileLoggedOutAsksForTheLogin() {
        UserPrefs.setAgreementAccepted(context(), false);
        PortActivity home = Robolectric.buildActivity(PortActivity.class).setup().get();
        shadowOf(home).clearNextStartedActivities();  // the permission request of onCreate
        home.findViewById(R.id.tv_initiate_call).performClick();
        // The click must open exactly one screen, LoginActivity with loginType 2; the -1 default
        // would reveal a missing extra, and the null check below rules out a second start.
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("loginType", -1));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
