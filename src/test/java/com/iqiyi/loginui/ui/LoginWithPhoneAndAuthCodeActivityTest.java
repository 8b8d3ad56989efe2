/*
 * Drives the SMS-code login screen under Robolectric. setUp points the login library at a local
 * PassportServer through the passport.server system property, starts the screen through
 * LoginLauncher from a plain host activity, and builds it from the intent that start recorded. The
 * LoginListener keeps the login result, or the failure code and message, in fields the tests
 * check. Tests read the codes and captcha answers the server recorded, type them into the screen,
 * and call waitFor, which runs the main looper while server replies arrive.
 */
package com.iqiyi.loginui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iqiyi.loginui.R;
import com.iqiyi.loginui.launcher.LoginLauncher;
import com.iqiyi.loginui.listener.LoginListener;
import com.iqiyi.loginui.listener.UserInfoListener;
import com.iqiyi.loginui.model.LoginInfo;
import com.iqiyi.loginui.model.UserInfo;
import com.iqiyi.loginui.ui.dialog.BaseProgressDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.passport.PassportServer;

/** The SMS-code login screen against the stand-in passport server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoginWithPhoneAndAuthCodeActivityTest {

    private static final String PHONE = "13800138000";

    private PassportServer server;
    private Activity host;
    private LoginWithPhoneAndAuthCodeActivity activity;
    private LoginInfo loginInfo;
    private UserInfo userInfo;
    private String failure;

    @Before
    public void setUp() throws Exception {
        server = new PassportServer();
        // Set before the launcher starts the screen; tearDown clears it along with closing the
        // server.
        System.setProperty("passport.server", server.url());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginLauncher.startAuthCodeLogin(host, "title", new LoginListener() {
            @Override
            public void onLoginSuccess(LoginInfo info, UserInfo user) {
                loginInfo = info;
                userInfo = user;
            }

            @Override
            public void onLoginFailure(String code, String msg) {
                failure = code + " " + msg;
            }
        });
        // Robolectric records the started intent instead of launching it, so the screen is built
        // from it here.
        Intent started = shadowOf(host).getNextStartedActivity();
        activity = Robolectric.buildActivity(LoginWithPhoneAndAuthCodeActivity.class, started).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("passport.server");
        server.close();
    }

    @Test
    public void rightCodeLogsInWithProfile() throws Exception {
        String code = requestCode();
        enterCodeAndLogin(code);
        waitFor(() -> loginInfo != null);
        assertEquals(PHONE, userInfo.getJsonField("phone"));
        // A successful login finishes the screen.
        assertTrue(activity.isFinishing());

        // The cookie of that login fetches the same profile through the launcher.
        final UserInfo[] profile = new UserInfo[1];
        LoginLauncher.startProfileLogin(host, loginInfo.getAuthCookie(), new UserInfoListener() {
            @Override
            public void onUserInfoReceived(UserInfo info) {
                profile[0] = info;
            }

            @Override
            public void onUserInfoFailed() {
            }
        });
        waitFor(() -> profile[0] != null);
        assertEquals(PHONE, profile[0].getJsonField("phone"));
    }

    @Test
    public void wrongCodeShowsServerMessageAndAllowsRetry() throws Exception {
        String code = requestCode();
        // Picks a code that differs from the sent one: "111111" if the server sent "000000", else
        // "000000".
        enterCodeAndLogin(code.equals("000000") ? "111111" : "000000");
        waitFor(() -> PassportServer.WRONG_CODE_MSG.equals(text(R.id.tv_warning)));
        // The wrong code clears the field and reaches neither listener callback, so the same
        // screen can take the right code next.
        assertEquals("", text(R.id.et_authcode));
        assertNull(loginInfo);
        assertNull(failure);
        enterCodeAndLogin(code); // the code sent still logs in
        waitFor(() -> loginInfo != null);
    }

    @Test
    public void profileRefusedAfterLoginReachesOnLoginFailure() throws Exception {
        enterCodeAndLogin(requestCode());
        // The session ends on the server before the screen (whose looper is not run here) asks for the profile.
        long end = System.currentTimeMillis() + 10000;
        // endSessions returns how many sessions it ended, so the loop retries until the login has
        // opened one, failing after 10 s.
        while (server.endSessions() == 0) {
            assertTrue("no session opened", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        waitFor(() -> failure != null);
        // The listener joins code and message with a space.
        assertEquals(PassportServer.NOT_LOGGED_IN + " " + PassportServer.NOT_LOGGED_IN_MSG, failure);
        assertNull(loginInfo);
    }

    @Test
    public void emptyPhoneIsRefused() {
        activity.findViewById(R.id.btn_obtain_sms).performClick();
        // Runs the posted UI work so the warning text is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("手机号码不能为空", text(R.id.tv_warning));
        assertFalse(activity.findViewById(R.id.btn_obtain_sms).isEnabled());
    }

    @Test
    public void secondCodeNeedsTheCaptchaShown() throws Exception {
        // The device id "device-1" is what the server keys the captcha by below.
        LoginLauncher.startPassportLogin(host, "device-1", "21", "ptid-1", "phone", "android");
        requestCode();
        // Advances the main looper's clock past the countdown without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the resend countdown runs out
        activity.findViewById(R.id.btn_obtain_sms).performClick();
        // Waits both for the captcha dialog and for the server's record of the captcha it showed
        // this device.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && server.captchaShownTo("device-1") != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The image must be loaded before the answer is typed.
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.dialog_captcha_iv_code)).getDrawable() != null);
        ((EditText) dialog.findViewById(R.id.dialog_captcha_et_hide)).setText(server.captchaShownTo("device-1"));
        dialog.findViewById(R.id.dialog_confirm_btn_single).performClick();
        waitFor(() -> !dialog.isShowing());
        assertNull(server.captchaShownTo("device-1")); // used up by the code request of this device
        assertNotNull(server.codeSentTo(PHONE));
        assertFalse(activity.findViewById(R.id.btn_obtain_sms).isEnabled()); // the countdown runs again
    }

    @Test
    public void taiwanAreaCodeTakesTaiwanNumbers() throws Exception {
        activity.findViewById(R.id.tv_region).performClick();
        // Child 1 of the region list is the entry the assertion below expects to give +886.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.pop_layout)).getChildAt(1).performClick();
        assertEquals("+886", text(R.id.tv_area_code));
        ((EditText) activity.findViewById(R.id.et_phone_num)).setText("0912345678");
        activity.findViewById(R.id.btn_obtain_sms).performClick();
        // The code is looked up by area code and number; the focus moving to the code field shows
        // the screen has the reply.
        waitFor(() -> server.codeSentTo("886", "0912345678") != null && activity.findViewById(R.id.et_authcode).isFocused());
        enterCodeAndLogin(server.codeSentTo("0912345678"));   // the 10-digit number enables the login
        waitFor(() -> loginInfo != null);
    }

    @Test
    public void theProgressDialogComesBackWhenItsScreenIsRecreated() {
        // A plain FragmentActivity, independent of the login screen.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        BaseProgressDialog.show(screen.get(), null, "loading", false);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys and rebuilds the activity; the fragment manager restores the dialog
        // fragment under its tag.
        screen.recreate();
        Fragment restored = screen.get().getSupportFragmentManager().findFragmentByTag("BaseProgressDialog");
        assertTrue(((BaseProgressDialog) restored).getDialog().isShowing());
    }

    /**
     * Fills in PHONE, asks for a code and returns the one the server recorded.
     */
    private String requestCode() throws Exception {
        ((EditText) activity.findViewById(R.id.et_phone_num)).setText(PHONE);
        activity.findViewById(R.id.btn_obtain_sms).performClick();
        // Sent, and the screen has the answer (it moves the focus to the code field).
        waitFor(() -> server.codeSentTo(PHONE) != null && activity.findViewById(R.id.et_authcode).isFocused());
        return server.codeSentTo(PHONE);
    }

    private void enterCodeAndLogin(String code) {
        ((EditText) activity.findViewById(R.id.et_authcode)).setText(code);
        // Fails here if the typed code leaves the login button disabled.
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        activity.findViewById(R.id.btn_login).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
