/*
 * Drives ContactApi's request code against ApiServer and checks what reaches the UI callbacks and
 * UserPrefs. The cases are SMS-code login, auto login with a saved or unknown cookie, password
 * login with retry counts, cancelling a request by tag, and server or network failures. Callbacks
 * are delivered on the main looper, so Answer.await keeps idling Robolectric's main looper until a
 * value arrives. One server is shared by all tests, and the tests that log in each use a phone
 * number of their own.
 */
package com.iqiyi.openqiju.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.http.request.RequestCanceller;
import com.iqiyi.openqiju.model.IntPair;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.api.ApiServer;

/** ContactApi against the stand-in API server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class ContactApiTest {

    /**
     * Used by the first test's login and by the request sent while the server is down.
     */
    private static final String PHONE = "13706010001";
    private static ApiServer server;

    /** What a callback was answered: the data or "error:" + code. */
    static class Answer extends UIUtils.UIResponseCallback2<Object> {
        /**
         * null means no answer yet. A null success is stored as the string "null" so that it still
         * ends the wait.
         */
        Object value;

        @Override
        public void uiCallback(Context context, Object data) {
            value = data == null ? "null" : data;
        }

        @Override
        public void uiCallbackError(Context context, String code, String msg) {
            value = "error:" + code;
        }

        /**
         * Idles the main looper until a callback fires and fails after 10 s; the sleep gives the
         * request thread time to get its answer.
         */
        Object await() throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (value == null) {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            return value;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // One server instance is shared by every test in the class.
        server = ApiServer.shared();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs a number in through the SMS-code flow using the code the server recorded, and returns
     * the user. As the first test shows, this leaves the uid and cookie in UserPrefs.
     */
    private static UserInfo login(String phone) throws Exception {
        Answer sent = new Answer();
        ContactApi.sendAuthcode(context(), "86", phone, "3.8.2", "", sent);
        assertEquals(Boolean.TRUE, sent.await());
        Answer login = new Answer();
        ContactApi.loginWithAuthcode(context(), "86", phone, server.codeSentTo("86", phone), login);
        return (UserInfo) login.await();
    }

    @Test
    public void smsCodeLogsInAndSavesTheUserWhileAnotherCodeIsRefused() throws Exception {
        Answer sent = new Answer();
        ContactApi.sendAuthcode(context(), "86", PHONE, "3.8.2", "", sent);
        assertEquals(Boolean.TRUE, sent.await());
        String code = server.codeSentTo("86", PHONE);

        Answer wrong = new Answer();
        // Picks a six-digit code that differs from the one sent, so the login fails whatever code
        // the server made.
        ContactApi.loginWithAuthcode(context(), "86", PHONE, code.equals("000000") ? "111111" : "000000", wrong);
        // The refused code reaches uiCallbackError as 208.
        assertEquals("error:208", wrong.await());

        Answer right = new Answer();
        ContactApi.loginWithAuthcode(context(), "86", PHONE, code, right);
        UserInfo user = (UserInfo) right.await();
        ApiServer.User onServer = server.userById(user.getUserId());
        assertEquals(PHONE, onServer.phone);
        // The first login of a number creates the user.
        assertTrue(user.isNewUser());
        assertEquals(user.getUserId(), UserPrefs.getUserId(context()));
        assertEquals(onServer.authcookie, UserPrefs.getAuthCookie(context()));
        assertEquals(PHONE, UserPrefs.getPhone(context()));
        // Once used, the code is gone from the server, so it cannot log in a second time.
        assertNull(server.codeSentTo("86", PHONE));
    }

    @Test
    public void autoLoginWithTheSavedUidAndCookieReturnsTheUser() throws Exception {
        UserInfo user = login("13706010002");
        Answer auto = new Answer();
        ContactApi.autoLogin(context(), UserPrefs.getUserId(context()), UserPrefs.getAuthCookie(context()), "3.8.2", auto);
        UserInfo again = (UserInfo) auto.await();
        assertEquals(user.getUserId(), again.getUserId());
        assertEquals("13706010002", again.getPhone());

        // A cookie the server does not know is the kicked-off answer MainService reads.
        Answer stale = new Answer();
        ContactApi.autoLogin(context(), user.getUserId(), "stale", "3.8.2", stale);
        assertEquals("error:206", stale.await());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aWrongPasswordGivesTheRetryCountsAndTheSetPasswordLogsIn() throws Exception {
        String phone = "13706010004";
        UserInfo user = login(phone);
        Answer sent = new Answer();
        ContactApi.sendAuthcode(context(), "86", phone, "3.8.2", "", sent);
        sent.await();
        Answer set = new Answer();
        // Setting a password needs a fresh SMS code and the cookie. Success carries no data and
        // arrives as "null".
        ContactApi.setPassword(context(), user.getUserId(), phone, "86", user.getAuthCookie(), "secret",
                server.codeSentTo("86", phone), set);
        assertEquals("null", set.await());

        Answer wrong = new Answer();
        ContactApi.login(context(), phone, "guess", wrong);
        Pair<UserInfo, IntPair> refused = (Pair<UserInfo, IntPair>) wrong.await();
        assertNull(refused.first);
        // After the first wrong guess, the refusal's pair of counts is 1 and 9.
        assertEquals(1, refused.second.getFirst());
        assertEquals(9, refused.second.getSecond());

        Answer right = new Answer();
        ContactApi.login(context(), phone, "secret", right);
        assertEquals(user.getUserId(), ((Pair<UserInfo, IntPair>) right.await()).first.getUserId());
    }

    @Test
    public void aRequestCancelledByItsTagDeliversNoCallback() throws Exception {
        UserInfo user = login("13706010003");
        server.addRoom(7, "Room A", 1);
        Answer cancelled = new Answer();
        ContactApi.getRoomList(context(), 7, user.getUserId(), user.getAuthCookie(), cancelled);
        // Cancels by the tag "getRoomList" right after sending, before the main looper has run any
        // callback.
        RequestCanceller.cancelRequests(context(), Collections.singletonList("getRoomList"));

        Answer later = new Answer();
        // fetchRoomList is not cancelled by that tag. Waiting for its answer also runs the main
        // looper, yet the cancelled Answer must stay unset.
        ContactApi.fetchRoomList(context(), 7, user.getUserId(), user.getAuthCookie(), later);
        assertEquals(1, ((List<?>) later.await()).size());
        assertNull(cancelled.value);
    }

    @Test
    public void aServerErrorAndAnUnreachableServerReachUiCallbackError() throws Exception {
        // An HTTP 500 on the next autoLogin reaches the callback as the client's general request
        // error code.
        server.failNext("autoLogin", 500);
        Answer failed = new Answer();
        ContactApi.autoLogin(context(), 1L, "x", "3.8.2", failed);
        assertEquals("error:" + RequestCanceller.QIJU_REQUEST_ERROR_CODE, failed.await());

        // While the server is down the request gets no answer and fails with NETWORK001. The
        // finally block brings the server back for the tests that follow.
        server.setDown(true);
        try {
            Answer unreachable = new Answer();
            ContactApi.sendAuthcode(context(), "86", PHONE, "3.8.2", "", unreachable);
            assertEquals("error:NETWORK001", unreachable.await());
        } finally {
            server.setDown(false);
        }
    }
}
