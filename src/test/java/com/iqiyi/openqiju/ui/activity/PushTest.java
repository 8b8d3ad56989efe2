/*
 * Checks the app's push receivers by sending the broadcasts the push SDKs deliver, limited to the
 * app's package, then reading the results from the test API server and Robolectric's shadows. A
 * MiPush register command must end with its regid stored as the logged-in user's push token. A
 * notification tap opens SplashActivity with isPush only while the process is reported as in the
 * background, and a pushed notification message must post a notification whose content intent does
 * the same. runningAt has to run before each tap, because the outcome depends on the process
 * importance it sets.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.LoginFlowTest.loggedIn;
import static com.iqiyi.openqiju.ui.activity.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.UserInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.api.ApiServer;

/** The push receivers of the manifest, reached by the broadcasts the push services send. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class PushTest {

    /**
     * The application under test, which both sends the broadcasts and records the activities they
     * start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRegidFromMiPushIsRegisteredForTheLoggedInUser() throws Exception {
        ApiServer server = ApiServer.shared();
        UserInfo me = loggedIn("13707190002");
        // setPackage limits the broadcast to this app's receivers; the register command carries
        // resultCode as a long extra and the regid as its only command argument.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("command", "register").putExtra("resultCode", 0L)
                .putStringArrayListExtra("commandArguments", new ArrayList<>(Arrays.asList("mi-regid-42"))));

        // Polls the server's copy of the user until the regid arrives as its push token.
        waitFor("token registered", () -> "mi-regid-42".equals(server.userById(me.getUserId()).pushToken));
    }

    /**
     * Replaces the shadow ActivityManager's process list with a single entry for this process at
     * the given importance.
     */
    private void runningAt(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** A tap on a Huawei notification while the app is in the background; in the foreground it opens nothing. */
    private Intent tapNotification(int importance) {
        runningAt(importance);
        app.sendBroadcast(new Intent("com.huawei.intent.action.PUSH_STATE").setPackage(app.getPackageName())
                .putExtra("event", "NOTIFICATION_OPENED").putExtra("pushMsg", "a meeting starts"));
        // Runs the receiver and anything it posts, so that any activity it starts is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap started nothing; reading it also consumes it, so the next call starts
        // from an empty queue.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappingAPushNotificationOpensTheSplashWithIsPush() {
        Intent splash = tapNotification(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("isPush", false));
        // A foreground tap must start nothing; the intent from the background tap above has
        // already been consumed, so a null here comes from this tap alone.
        assertNull(tapNotification(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
    }

    /** A notification message of each push SDK: the push service shows it, and its tap opens the app. */
    @Test
    public void aPushedNotificationMessageShowsANotificationWhoseTapOpensTheSplash() throws Exception {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Two pushes carrying the same text: one with the notification flag and a UTF-8 byte
        // payload, and one MiPush arrival with a string content.
        Intent[] pushes = {
                new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("notification", true)
                        .putExtra("pushMsg", "a meeting starts".getBytes(StandardCharsets.UTF_8)),
                new Intent(com.xiaomi.mipush.sdk.PushMessageReceiver.MESSAGE_ARRIVED).putExtra("content", "a meeting starts")};
        for (Intent push : pushes) {
            app.sendBroadcast(push.setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            // Both pushes carry the same text, so reading the first posted notification holds on
            // the second round too.
            Notification shown = notifications.getAllNotifications().get(0);
            // The push action is the assertion message, so a failure names the SDK whose push went
            // wrong.
            assertEquals(push.getAction(), "a meeting starts", shadowOf(shown).getContentText());

            runningAt(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);   // tapped with the app in the background
            // Sending the content intent fires it as a tap on the notification would.
            shown.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent splash = shadowOf(app).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
            assertTrue(splash.getBooleanExtra("isPush", false));
        }
    }
}
