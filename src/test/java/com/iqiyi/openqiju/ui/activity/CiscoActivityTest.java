/*
 * Checks that the meetings screen opens CiscoActivity when an up-to-date system web view is
 * installed, and that the page is set up as the test expects. The test logs in, registers a web
 * view package with a recent version name, clicks the join entry and waits for the started intent.
 * It then builds the activity from that intent and inspects the WebView's loaded URL, its
 * JavaScript setting and the end of its user agent.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.api.ApiServer;

/** "Join a Cisco meeting" from the meetings screen, with a current system web view installed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class CiscoActivityTest {

    @Test
    public void withACurrentWebViewTheCheckFindsNoUpdateAndTheMeetingPageOpens() throws Exception {
        CallTestSupport.login(ApiServer.shared(), "13706071001");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "75.0.3770.101";
        // Registers the web view package with the shadow package manager; its version name decides
        // whether the check finds an update.
        shadowOf(QijuApp.getApp().getPackageManager()).installPackage(webView);

        final MeetingsActivity meetings = Robolectric.buildActivity(MeetingsActivity.class).setup().get();
        // Drops activities started during setup, so the wait below sees only those started by the
        // click.
        shadowOf(meetings).clearNextStartedActivities();
        meetings.findViewById(R.id.tv_join_cisco).performClick();
        final Intent[] next = new Intent[1];
        // Each poll takes one started intent, and the wait goes on until that intent targets
        // CiscoActivity.
        waitFor("the Cisco screen", () -> (next[0] = shadowOf(meetings).getNextStartedActivity()) != null
                && CiscoActivity.class.getName().equals(next[0].getComponent().getClassName()));
        assertTrue(next[0].getBooleanExtra("isIntranet", false));

        CiscoActivity cisco = Robolectric.buildActivity(CiscoActivity.class, next[0]).setup().get();
        WebView page = cisco.findViewById(R.id.webview);
        // The URL ends with the default locale's toString form, while the user agent below uses
        // its language tag, for example en_US against en-US.
        assertEquals("https://portal.example/static/hotchat-meeting/index.html#/guide?lang=" + Locale.getDefault(),
                shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        String ua = page.getSettings().getUserAgentString();
        assertTrue(ua, ua.endsWith(" Qiju/3.8.2 Qiju_lang/" + Locale.getDefault().toLanguageTag()));
    }
}
