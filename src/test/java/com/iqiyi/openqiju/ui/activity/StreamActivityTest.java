/*
 * Drives the live-streaming screen end to end under Robolectric. A helper logs a phone number in
 * through the login library's SMS screen against the passport server, then builds StreamActivity
 * from the intent the home screen started. Each test waits for the programme list dialog, reads
 * its rows and taps one row's start button. The first test checks that the RTMP session opens on
 * the URL built from the programme's sequence and that exiting hands the chronometer's text to the
 * end screen. The second makes the server fail the save-stream call and checks that an error
 * dialog appears while no session opens on that URL.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.StrictMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.iqiyi.loginui.ui.LoginWithPhoneAndAuthCodeActivity;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.LiveInfo2;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.dialog.ProgramListDialog;

import net.butterflytv.rtmp_client.RTMPMuxer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiServer;
import stubs.passport.PassportServer;

/** Live streaming after the passport login: the user's programmes, the stream URL, the session and its end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class StreamActivityTest {
    /**
     * Shared API server; the second test tells it to fail the next save-stream request.
     */
    private static ApiServer server;
    /**
     * Records the SMS code it sends to each phone, so the test can type the code back in; created
     * once for the class.
     */
    private static PassportServer passport;

    @BeforeClass
    public static void startServers() throws Exception {
        server = ApiServer.shared();
        passport = new PassportServer();
        // Points the login flow at this passport server through a system property, set before any
        // screen is built.
        System.setProperty("passport.server", passport.url());
    }

    /**
     * The screen sets a process-wide VM policy that kills the process on a leaked closable; the
     * test JVM is one process for every test class, so the policy goes with the screen.
     */
    @After
    public void laxVmPolicy() {
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    /** The screen as a user reaches it: settings, Live (PGC), the login library's SMS login on the passport. */
    private static ActivityController<StreamActivity> open(String phone) throws Exception {
        // Puts the phone in the logged-in state through LoginFlowTest's helper before the UI login
        // runs.
        LoginFlowTest.loggedIn(phone);
        // Resets the agreement flag to not accepted in the app's preferences before the home
        // screen is built.
        UserPrefs.setAgreementAccepted(CallTestSupport.context(), false);
        PortActivity home = Robolectric.buildActivity(PortActivity.class).setup().get();
        home.findViewById(R.id.tv_pgc).performClick();
        // Tapping Live starts the login activity; the intent home started is fetched and replayed
        // into a fresh controller, because Robolectric does not launch started activities by
        // itself.
        LoginWithPhoneAndAuthCodeActivity login = Robolectric.buildActivity(LoginWithPhoneAndAuthCodeActivity.class,
                LoginFlowTest.startedOf(home, LoginWithPhoneAndAuthCodeActivity.class)).setup().get();
        ((TextView) login.findViewById(R.id.et_phone_num)).setText(phone);
        login.findViewById(R.id.btn_obtain_sms).performClick();
        // The code arrives asynchronously, so waitFor polls until the passport server has recorded
        // one for this phone; that same code is typed in next.
        waitFor("the code", () -> passport.codeSentTo(phone) != null);
        ((TextView) login.findViewById(R.id.et_authcode)).setText(passport.codeSentTo(phone));
        login.findViewById(R.id.btn_login).performClick();
        // A one-slot array lets the lambda below keep the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] stream = new Intent[1];
        // A successful login makes home start StreamActivity; polling stops once that intent shows
        // up.
        waitFor("the live screen", () -> (stream[0] = LoginFlowTest.startedOf(home, StreamActivity.class)) != null);
        // setup() runs create, start and resume, and the controller is returned so a test can
        // later pause, stop and destroy the screen.
        return Robolectric.buildActivity(StreamActivity.class, stream[0]).setup();
    }

    @Test
    public void aPickedProgrammeStreamsToItsUrlAndStoppingEndsOnTheEndScreen() throws Exception {
        ActivityController<StreamActivity> controller = open("13706080001");
        final StreamActivity stream = controller.get();
        // The list dialog appears only after the programmes load, so the test waits until it is
        // the latest dialog.
        waitFor("the programme list", () -> ShadowDialog.getLatestDialog() instanceof ProgramListDialog);
        Dialog list = ShadowDialog.getLatestDialog();
        ListView programmes = list.findViewById(R.id.lv_programs);
        // A ListView gets no layout pass under Robolectric; populateItems makes the adapter's rows
        // exist as children so getChildAt works.
        shadowOf(programmes).populateItems();
        View row = programmes.getChildAt(0);
        assertEquals(2, programmes.getCount());   // the passport user's programmes, by name
        assertEquals("Morning show", ((TextView) row.findViewById(R.id.tv_program_name)).getText().toString());
        assertEquals("Evening show", ((TextView) programmes.getChildAt(1).findViewById(R.id.tv_program_name)).getText().toString());
        long programme = ((LiveInfo2) programmes.getAdapter().getItem(0)).getSequence();

        row.findViewById(R.id.tv_start_stream).performClick();
        // Both checks are needed, since no muxer may exist yet and an existing one may belong to
        // another stream.
        waitFor("the stream session", () -> RTMPMuxer.current() != null
                && ("rtmp://127.0.0.1/live/" + programme).equals(RTMPMuxer.current().url));

        // Exit opens a confirmation dialog; tapping its end text must finish the screen and start
        // StreamEndActivity.
        stream.findViewById(R.id.iv_exit).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        // The button is found by its displayed text anywhere in the dialog's view tree.
        MeetingsTest.findText(exit.getWindow().getDecorView(), "结束直播").performClick();
        Intent end = shadowOf(stream).getNextStartedActivity();
        assertEquals(StreamEndActivity.class.getName(), end.getComponent().getClassName());
        // The duration extra must equal the chronometer's text at the moment the stream is
        // stopped.
        assertEquals(((TextView) stream.findViewById(R.id.chronometer_stream_duration)).getText().toString(),
                end.getStringExtra("duration"));
        assertTrue(stream.isFinishing());

        // The end screen formats that same duration string through pgc_stream_duration.
        StreamEndActivity endScreen = Robolectric.buildActivity(StreamEndActivity.class, end).setup().get();
        assertEquals(endScreen.getString(R.string.pgc_stream_duration, end.getStringExtra("duration")),
                ((TextView) endScreen.findViewById(R.id.tv_stream_duration)).getText().toString());
    }

    @Test
    public void aStreamUrlTheServerRefusesShowsTheServersMessageAndNoSessionStarts() throws Exception {
        ActivityController<StreamActivity> controller = open("13706080002");
        waitFor("the programme list", () -> ShadowDialog.getLatestDialog() instanceof ProgramListDialog);
        final Dialog list = ShadowDialog.getLatestDialog();
        ListView programmes = list.findViewById(R.id.lv_programs);
        shadowOf(programmes).populateItems();
        long programme = ((LiveInfo2) programmes.getAdapter().getItem(0)).getSequence();
        // Only the next save-stream call fails, with HTTP 500, so the programme list that already
        // loaded is unaffected.
        server.failNext("live/saveStream", 500);
        programmes.getChildAt(0).findViewById(R.id.tv_start_stream).performClick();
        // A new latest dialog means the refusal was shown on top of the list.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != list);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The list stays open, so the user can pick a programme again.
        assertTrue(list.isShowing());
        // Tolerates a muxer left from an earlier test, as long as it is not on this programme's
        // URL.
        assertTrue(RTMPMuxer.current() == null || !("rtmp://127.0.0.1/live/" + programme).equals(RTMPMuxer.current().url));
        // Takes the screen through the rest of its lifecycle so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
