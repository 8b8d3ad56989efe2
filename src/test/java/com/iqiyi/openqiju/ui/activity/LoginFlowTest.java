/*
 * Exercises the app's login, password, phone-verification and attendee-input screens against the
 * shared ApiServer, which records sent codes, shown captchas and each user's password and auth
 * cookie. Screens are built with Robolectric and driven by setting text and clicking; waitFor
 * idles the main looper until a condition holds, and started and startedOf drain the intents a
 * screen launched. loggedIn opens a session through ContactApi alone and leaves its code in
 * lastLoginCode for a later step. The server is shared by all tests, and each test uses its own
 * phone number.
 */
package com.iqiyi.openqiju.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.AttendeeInfo;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.api.ApiServer;

/** The login and account screens against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class LoginFlowTest {

    /**
     * One instance for the whole class, from ApiServer.shared().
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.shared();
    }

    /**
     * Checks before idling, so a condition already true costs no looper pass; fails after 10 s
     * with the given name in the message.
     */
    static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Drains every recorded start, so a later call sees only newer ones; the regex keeps the text
     * after the last dot, e.g. ".ui.activity.PortActivity" gives "PortActivity".
     */
    static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                names.add(next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            }
        }
        return names;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Consumes each start it looks at, matching or not, up to the first one of the given class;
     * null when none is left.
     */
    static Intent startedOf(Activity activity, Class<?> screen) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    /** A session made through the API, as an earlier SMS login leaves it. */
    static UserInfo loggedIn(String phone) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        final Object[] answer = new Object[1];
        // The callback stores "ok" for a null reply, the reply itself otherwise, or "error:" plus
        // the code.
        UIUtils.UIResponseCallback2<Object> cb = new UIUtils.UIResponseCallback2<Object>() {
            @Override
            public void uiCallback(Context context, Object data) {
                answer[0] = data == null ? "ok" : data;
            }

            @Override
            public void uiCallbackError(Context context, String code, String msg) {
                answer[0] = "error:" + code;
            }
        };
        // Asks for a code for area 86 and the phone, then waits for any reply.
        ContactApi.sendAuthcode(c, "86", phone, "3.8.2", "", cb);
        waitFor("code sent", () -> answer[0] != null);
        // Cleared so the second wait sees only the login reply.
        answer[0] = null;
        // The code is read from the server's record, not from the reply.
        lastLoginCode = ApiServer.shared().codeSentTo("86", phone);
        ContactApi.loginWithAuthcode(c, "86", phone, lastLoginCode, cb);
        waitFor("login", () -> answer[0] != null);
        // An error answer is a String, so the cast throws ClassCastException and the test fails
        // here.
        UserInfo user = (UserInfo) answer[0];
        QijuApp.setUserInfo(user);
        return user;
    }

    @Test
    public void theSentCodeLogsInAndANewUserGoesHomeThenToProfileAndPassword() throws Exception {
        String phone = "13706030001";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView number = login.findViewById(R.id.et_phonenum);

        number.setText("1370603");
        login.findViewById(R.id.btn_send_authcode).performClick();
        // Seven digits are refused on the screen and nothing reaches the server.
        assertEquals(login.getString(R.string.qiju_hint_wrong_format_phonenum), text(login, R.id.tv_phonenum_err));
        assertNull(server.codeSentTo("86", "1370603"));

        number.setText(phone);
        login.findViewById(R.id.btn_send_authcode).performClick();
        // The phone field hides once the screen moves to the code step.
        waitFor("code step", () -> number.getVisibility() == View.GONE);
        String code = server.codeSentTo("86", phone);
        TextView codeInput = login.findViewById(R.id.et_authcode);
        // Always a wrong code: "1111" if the sent code is "0000", else "0000".
        codeInput.setText(code.equals("0000") ? "1111" : "0000");
        waitFor("wrong code shown", () -> text(login, R.id.tv_authcode_err)
                .equals(login.getString(R.string.qiju_hint_invalid_authcode)));
        assertFalse(login.isFinishing());

        // No button is pressed: entering the right code is enough to log in.
        codeInput.setText(code);
        waitFor("logged in", login::isFinishing);
        long uid = QijuApp.getUserInfo().getUserId();
        // The stored cookie must be the server's cookie for this user.
        assertEquals(server.userById(uid).authcookie, UserPrefs.getAuthCookie(login));
        assertEquals(phone, UserPrefs.getPhone(login));
        // Order is not checked; started also drains the recorded starts.
        assertTrue(started(login).containsAll(java.util.Arrays.asList("PortActivity", "ModifyUserInfoActivity",
                "ResetPasswordActivity")));
    }

    @Test
    public void aLoginForTheLiveStaysOpenUnderTheLiveIdDialog() throws Exception {
        String phone = "13706030006";
        // Started with loginType 4; the dialog this leads to is found below under the empty tag.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("loginType", 4)).setup();
        ((TextView) screen.get().findViewById(R.id.et_phonenum)).setText(phone);
        screen.get().findViewById(R.id.btn_send_authcode).performClick();
        waitFor("code step", () -> screen.get().findViewById(R.id.et_phonenum).getVisibility() == View.GONE);
        ((TextView) screen.get().findViewById(R.id.et_authcode)).setText(server.codeSentTo("86", phone));
        // Waits for a fragment registered under the empty tag.
        waitFor("live id dialog", () -> screen.get().getSupportFragmentManager().findFragmentByTag("") != null);
        screen.recreate();   // a rotation keeps the dialog and the screen under it
        LoginActivity login = screen.get();
        assertFalse(login.isFinishing());
        ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());   // closing the dialog closes the screen under it
    }

    @Test
    public void aSpaceTypedAfterTheFirstDigitIsDroppedOnBothLoginScreens() {
        for (Activity screen : new Activity[] {Robolectric.buildActivity(LoginActivity.class).setup().get(),
                Robolectric.buildActivity(PasswordLoginActivity.class).setup().get()}) {
            EditText phone = screen.findViewById(R.id.et_phonenum);
            phone.setText("1");
            // Appended as typing would; the field must stay "1" on both screens.
            phone.append(" ");
            assertEquals("1", phone.getText().toString());
        }
    }

    @Test
    public void aThirdCodeInARowNeedsTheCaptchaText() throws Exception {
        String phone = "13706030005";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_phonenum)).setText(phone);
        login.findViewById(R.id.btn_send_authcode).performClick();
        waitFor("code step", () -> login.findViewById(R.id.et_phonenum).getVisibility() == View.GONE);
        String first = server.codeSentTo("86", phone);
        // tv_authcode_none_timer asks for another code.
        login.findViewById(R.id.tv_authcode_none_timer).performClick();
        // Compares with the first code, so the wait ends only when the server has sent a new one.
        waitFor("second code", () -> !first.equals(server.codeSentTo("86", phone)));
        String second = server.codeSentTo("86", phone);

        login.findViewById(R.id.tv_authcode_none_timer).performClick();
        // The third request shows a captcha instead of sending a code, as the next line checks.
        waitFor("captcha shown", () -> server.captchaShownTo("86", phone) != null && captchaView(login) != null);
        assertEquals(second, server.codeSentTo("86", phone));
        com.iqiyi.loginui.ui.dialog.custom.CaptchaDialogView captcha = captchaView(login);
        // The captcha answer goes into the dialog view's hidden field before confirming.
        captcha.getEditHide().setText(server.captchaShownTo("86", phone));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_confirm_btn_single).performClick();
        waitFor("third code", () -> !second.equals(server.codeSentTo("86", phone)));
        // The captcha is used up by the code it unlocked.
        assertNull(server.captchaShownTo("86", phone));
    }

    static com.iqiyi.loginui.ui.dialog.custom.CaptchaDialogView captchaView(Activity activity) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is closed; otherwise its decor view
        // is searched.
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first over the view tree; returns the first CaptchaDialogView found, or null.
     */
    static com.iqiyi.loginui.ui.dialog.custom.CaptchaDialogView find(View view) {
        if (view instanceof com.iqiyi.loginui.ui.dialog.custom.CaptchaDialogView) {
            return (com.iqiyi.loginui.ui.dialog.custom.CaptchaDialogView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                com.iqiyi.loginui.ui.dialog.custom.CaptchaDialogView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theFirstPasswordSetAfterTheLoginLogsInOnThePasswordScreen() throws Exception {
        String phone = "13706030002";
        // Opens a session and sets lastLoginCode for the reset screen below.
        loggedIn(phone);
        // resetPassword 602 with the login's SMS code, the same extras the verification test
        // expects the verification screen to pass on.
        Intent set = new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class)
                .putExtra("resetPassword", 602).putExtra("smsCode", lastLoginCode);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, set).setup().get();
        ((TextView) reset.findViewById(R.id.et_new_password)).setText("short");
        ((TextView) reset.findViewById(R.id.et_confirm_password)).setText("short");
        reset.findViewById(R.id.btn_confirm).performClick();
        // Checked on the screen: the server's password stays null.
        assertEquals(reset.getString(R.string.qiju_hint_password_too_short), text(reset, R.id.tv_err));
        assertNull(server.userById(QijuApp.getUserInfo().getUserId()).password);

        ((TextView) reset.findViewById(R.id.et_new_password)).setText("secret123");
        ((TextView) reset.findViewById(R.id.et_confirm_password)).setText("secret123");
        reset.findViewById(R.id.btn_confirm).performClick();
        // Waits on the local user's flag rather than on the server.
        waitFor("password set", () -> QijuApp.getUserInfo().isPasswordSet());
        assertEquals("secret123", server.userById(QijuApp.getUserInfo().getUserId()).password);

        // An empty UserInfo replaces the session so the password screen starts logged out.
        QijuApp.setUserInfo(new UserInfo());
        PasswordLoginActivity screen = Robolectric.buildActivity(PasswordLoginActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.et_phonenum)).setText(phone);
        ((TextView) screen.findViewById(R.id.et_password)).setText("guess1234");
        screen.findViewById(R.id.btn_login).performClick();
        waitFor("refused", () -> text(screen, R.id.tv_err).equals(screen.getString(R.string.qiju_hint_wrong_password)));
        ((TextView) screen.findViewById(R.id.et_password)).setText("secret123");
        screen.findViewById(R.id.btn_login).performClick();
        waitFor("logged in", screen::isFinishing);
        assertEquals(phone, QijuApp.getUserInfo().getPhone());
        // started drains the screen's recorded starts.
        assertTrue(started(screen).contains("PortActivity"));
    }

    @Test
    public void aChangedPasswordStopsTheOldOneAndAForgottenOneIsFoundBySms() throws Exception {
        String phone = "13706030003";
        UserInfo user = loggedIn(phone);
        // Sets the password on the server directly, without a screen.
        server.userById(user.getUserId()).password = "secret123";
        Intent change = new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class)
                .putExtra("resetPassword", 603);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, change).setup().get();
        ((TextView) reset.findViewById(R.id.et_old_password)).setText("secret123");
        ((TextView) reset.findViewById(R.id.et_new_password)).setText("changed123");
        ((TextView) reset.findViewById(R.id.et_confirm_password)).setText("changed12");
        reset.findViewById(R.id.btn_confirm).performClick();
        // The mismatch is refused on the screen before any request.
        assertEquals(reset.getString(R.string.qiju_hint_password_not_consistent), text(reset, R.id.tv_err));
        ((TextView) reset.findViewById(R.id.et_old_password)).setText("guessed123");
        ((TextView) reset.findViewById(R.id.et_confirm_password)).setText("changed123");
        reset.findViewById(R.id.btn_confirm).performClick();
        // A wrong old password comes back with the text of errno_261.
        waitFor("wrong old password", () -> reset.getString(R.string.errno_261).equals(text(reset, R.id.tv_err)));
        ((TextView) reset.findViewById(R.id.et_old_password)).setText("secret123");
        reset.findViewById(R.id.btn_confirm).performClick();
        waitFor("changed", () -> "changed123".equals(server.userById(user.getUserId()).password));
        // The old password no longer logs in; the new one does.
        assertEquals("error", passwordLogin(phone, "secret123"));
        assertEquals("ok", passwordLogin(phone, "changed123"));

        // forgot it: the login screen in find mode verifies an SMS code and hands it to the password screen
        LoginActivity find = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("loginType", 5)).setup().get();
        ((TextView) find.findViewById(R.id.et_phonenum)).setText(phone);
        find.findViewById(R.id.btn_send_authcode).performClick();
        waitFor("code sent", () -> server.codeSentTo("86", phone) != null);
        waitFor("code step", () -> find.findViewById(R.id.et_phonenum).getVisibility() == View.GONE);
        ((TextView) find.findViewById(R.id.et_authcode)).setText(server.codeSentTo("86", phone));
        Intent[] next = new Intent[1];
        // The assignment inside the lambda keeps the matched intent; each poll drains the starts
        // it skips.
        waitFor("verified", () -> (next[0] = startedOf(find, ResetPasswordActivity.class)) != null);
        ResetPasswordActivity found = Robolectric.buildActivity(ResetPasswordActivity.class, next[0]).setup().get();
        ((TextView) found.findViewById(R.id.et_new_password)).setText("found1234");
        ((TextView) found.findViewById(R.id.et_confirm_password)).setText("found1234");
        found.findViewById(R.id.btn_confirm).performClick();
        waitFor("found", () -> "found1234".equals(server.userById(user.getUserId()).password));
        assertEquals("ok", passwordLogin(phone, "found1234"));
    }

    @Test
    public void thePhoneIsVerifiedBySmsBeforeTheFirstPassword() throws Exception {
        loggedIn("13706030004");
        SecureVerificationActivity verify = Robolectric.buildActivity(SecureVerificationActivity.class).setup().get();
        TextView input = verify.findViewById(R.id.et_authcode);
        assertEquals(View.GONE, input.getVisibility());   // the code step comes once the code is sent
        verify.findViewById(R.id.btn_get_sms_code).performClick();
        waitFor("code sent", () -> server.codeSentTo("86", "13706030004") != null);
        String code = server.codeSentTo("86", "13706030004");
        // The code step shows the input once the server has sent the code.
        waitFor("code step", () -> input.getVisibility() == View.VISIBLE);
        input.setText(code.equals("0000") ? "1111" : "0000");
        waitFor("wrong code shown", () -> text(verify, R.id.tv_authcode_err)
                .equals(verify.getString(R.string.qiju_hint_invalid_authcode)));
        input.setText(code);
        waitFor("verified", verify::isFinishing);
        Intent next = startedOf(verify, ResetPasswordActivity.class);
        // 602 and the verified code are the extras the first-password test starts the reset screen
        // with.
        assertEquals(602, next.getIntExtra("resetPassword", 0));
        assertEquals(code, next.getStringExtra("smsCode"));
    }

    @Test
    public void anAttendeeIsAPhoneOrAnEmail() {
        PhoneEmailInputActivity input = Robolectric.buildActivity(PhoneEmailInputActivity.class).setup().get();
        TextView field = input.findViewById(R.id.et_input);
        field.setText("no address");
        input.findViewById(R.id.btn_confirm).performClick();
        assertFalse(input.isFinishing());

        // Surrounding spaces are trimmed before the check, as the value asserted below shows.
        field.setText(" ann@example.com ");
        input.findViewById(R.id.btn_confirm).performClick();
        assertTrue(input.isFinishing());
        // The result travels in the "inputMember" bundle under "attendee".
        AttendeeInfo attendee = shadowOf(input).getResultIntent().getBundleExtra("inputMember").getParcelable("attendee");
        assertEquals("ann@example.com", attendee.getValue());
        // The email address comes back with type 2.
        assertEquals(2, attendee.getType());
    }

    /** "ok" when the phone and password log in, else "error". */
    @SuppressWarnings("unchecked")
    static String passwordLogin(String phone, String password) throws Exception {
        final Object[] answer = new Object[1];
        ContactApi.login(RuntimeEnvironment.getApplication(), phone, password, new UIUtils.UIResponseCallback2<Object>() {
            @Override
            public void uiCallback(Context context, Object data) {
                // data is a Pair whose first element is the user; "ok" only when it is present.
                answer[0] = ((Pair<UserInfo, ?>) data).first != null ? "ok" : "error";
            }

            @Override
            public void uiCallbackError(Context context, String code, String msg) {
                answer[0] = "error";
            }
        });
        waitFor("password login", () -> answer[0] != null);
        return (String) answer[0];
    }

    /**
     * Written by loggedIn and read by the first-password test; static, so it keeps the code of the
     * latest loggedIn call across tests.
     */
    static String lastLoginCode;
}
