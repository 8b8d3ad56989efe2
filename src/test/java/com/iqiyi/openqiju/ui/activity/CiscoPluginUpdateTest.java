/*
 * Exercises the plug-in updater that the join entry starts when no current system web view is
 * installed, against a FalconServer whose address is passed through the falcon.server system
 * property. The first offered package carries a checksum that makes the download fail, and the
 * test reads that failure from the install statistics the server collected. A second offer without
 * a checksum is downloaded but must not be installed, so no activity may start. The updater's
 * timers run on the main looper, so the test advances its clock to trigger each check.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.api.ApiServer;
import stubs.falcon.FalconServer;

/**
 * "Join a Cisco meeting" without a current system web view: the plug-in update runs against the
 * update stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class CiscoPluginUpdateTest {

    /**
     * Walks all stats in order and keeps the last one whose ev is install; it returns null when
     * there is none, which the wait below relies on.
     */
    private static JSONObject lastInstallStat(FalconServer falcon) {
        JSONObject last = null;
        for (JSONObject stat : falcon.stats()) {
            if ("install".equals(stat.optString("ev"))) {
                last = stat;
            }
        }
        return last;
    }

    @Test
    public void aBadChecksumIsRejectedAndAVerifiedPackageWithoutTheVendorsCertificateIsNotInstalled() throws Exception {
        FalconServer falcon = new FalconServer();
        // Set before login and the click so the updater uses this server; the finally block clears
        // it so later tests don't inherit it.
        System.setProperty("falcon.server", falcon.url());
        try {
            CallTestSupport.login(ApiServer.shared(), "13706072001");
            ConnectivityManager cm = (ConnectivityManager) QijuApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reports an active, connected Wi-Fi network to the app's connectivity checks.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            byte[] pkg = "a runtime package that no vendor signed".getBytes("UTF-8");
            falcon.offer(pkg, 80, "0000000000000000000000000000000000000000000000000000000000000000");

            final MeetingsActivity meetings = Robolectric.buildActivity(MeetingsActivity.class).setup().get();
            shadowOf(meetings).clearNextStartedActivities();
            meetings.findViewById(R.id.tv_join_cisco).performClick();
            // the first check runs 10 s after the updater's thread has started
            final java.lang.reflect.Field worker = Class.forName("com.iqiyi.falcon.chipmunk_bridge.FalconChipmunkBridge")
                    .getDeclaredField("updateWorker");
            worker.setAccessible(true);
            // updateWorker is static, so it is read with a null receiver; it becomes non-null once
            // the updater has started.
            waitFor("the updater", () -> worker.get(null) != null);
            // Moving the clock one second past the 10 s delay makes the first check's timer fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            waitFor("the rejected download", () -> lastInstallStat(falcon) != null);
            // The test takes an error code of -100 or lower as the rejected download.
            assertTrue(lastInstallStat(falcon).getInt("err") <= -100);

            falcon.offer(pkg, 81, null);
            meetings.findViewById(R.id.tv_join_cisco).performClick();
            // Taken right after the second click, this is the dialog the refused install is
            // expected to close.
            final Dialog second = ShadowDialog.getLatestDialog();
            // after a failed download the updater checks again an hour later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
            waitFor("the refused install", () -> {
                // Each poll moves the main looper 600 ms on, so delayed main-thread work keeps
                // running while the test waits.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                return !second.isShowing();
            });
            // Exactly two checks: the one after 10 s and the one an hour after the failed
            // download.
            assertEquals(2, falcon.checks().size());
            // Nothing was started, so the meeting page did not open.
            assertNull(shadowOf(meetings).getNextStartedActivity());
        } finally {
            System.clearProperty("falcon.server");
            falcon.close();
        }
    }
}
