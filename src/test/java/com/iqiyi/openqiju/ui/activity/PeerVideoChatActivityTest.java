/*
 * Drives peer video calls through PeerVideoChatActivity against a SIP relay shared by the class,
 * with a scripted peer on the relay facing the logged-in app user. Each test logs in a fresh user,
 * adds a fresh peer user under the same app id and starts MainService so that the call records it
 * writes land in a list. The screen is then either built as the caller or launched by MainService
 * for the peer's invite. The peer's received SIP events are read with take, whose second element
 * the tests compare with the app user's id. tearDownCall runs in finally, so the service and peer
 * stop even when an assertion fails.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallTestSupport.context;
import static com.iqiyi.openqiju.ui.activity.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.service.MainService;
import com.peldenor.sipjni.SipRelayServer;
import com.renvaza.sip.SipStatusManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.api.ApiServer;
import stubs.conference.ConferenceServer;

/**
 * Peer calls of the app's user with a scripted peer on the SIP relay stand-in: the app calls, the
 * peer answers or declines; the peer calls and the app answers. The app's SIP login is MainService's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class PeerVideoChatActivityTest {
    private static SipRelayServer relay;
    private static ConferenceServer conference;
    private static ApiServer server;
    /**
     * Raised by two in each setUp so that every test uses phone numbers no earlier test used; it
     * is static, so the count carries over from one test instance to the next.
     */
    private static int users;

    private CallTestSupport.Peer peer;
    private ServiceController<MainService> service;
    private final List<CallRecord> records = new ArrayList<>();

    /**
     * Runs once for the class; each test reuses these servers and adds its own users to the API
     * server.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        server = ApiServer.shared();
        relay = CallTestSupport.relay();
        conference = CallTestSupport.conference();
    }


    /**
     * Runs once after all tests of the class, so the three tests share one SIP engine.
     */
    @AfterClass
    public static void releaseEngine() throws Exception {
        CallTestSupport.releaseTheSipEngine();
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(QijuApp.getApp()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Worked example: users is 0 before the first test and becomes 2, so the app user gets
        // suffix 1002 and the peer 1003; the next test uses 1004 and 1005.
        users += 2;
        UserInfo me = CallTestSupport.login(server, "1370603" + (1000 + users));
        // The peer is created under the logged-in user's app id, so both belong to the same app.
        ApiServer.User bob = server.addUser("1370603" + (1001 + users), "Bob", me.getAppId());
        // The peer joins the relay under the new user's numeric id as a string, which is the value
        // the app dials as remote_user.
        peer = new CallTestSupport.Peer(relay, String.valueOf(bob.id));
        // MainService is started after login and writes its call records into records, which the
        // tests read once the screen is destroyed.
        service = CallTestSupport.startMainService(me, records);
    }

    /**
     * Stops the service before the peer quits; each test calls it from finally.
     */
    private void tearDownCall() {
        CallTestSupport.stopMainService(service);
        peer.quit();
    }

    /**
     * The extras mark an outgoing video call to the peer; setup() takes the screen to resumed,
     * after which the peer is expected to have received the invite.
     */
    private ActivityController<PeerVideoChatActivity> call() {
        Intent intent = new Intent(context(), PeerVideoChatActivity.class)
                .putExtra("remote_user", peer.id)
                .putExtra("is_initiator", true)
                .putExtra("is_video", true);
        return Robolectric.buildActivity(PeerVideoChatActivity.class, intent).setup();
    }

    private static String text(PeerVideoChatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theAppCallsThePeerWhoAnswersThenHangsUpAndTheRecordIsWritten() throws Exception {
        try {
            ActivityController<PeerVideoChatActivity> controller = call();
            final PeerVideoChatActivity a = controller.get();
            String myId = String.valueOf(QijuApp.getUserInfo().getUserId());

            // The first invite the peer receives must name the app user as the caller.
            assertEquals(myId, peer.take("uasRecieveVideoCall")[1]);
            waitFor("ringing", () -> a.getString(R.string.calling_waiting_accept).equals(text(a, R.id.tv_welcome_hint)));

            // Once the peer answers, the screen must show the video status bar, hide the accept
            // and decline actions and keep only the hang-up button visible.
            peer.sip.sipUASCallAnswer(true, "");
            waitFor("the connection", () -> a.findViewById(R.id.rl_video_status).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, a.findViewById(R.id.rl_call_actions).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.tv_call_hungup).getVisibility());

            // The hang-up click both signals the peer and finishes the screen.
            a.findViewById(R.id.tv_call_hungup).performClick();
            assertEquals(myId, peer.take("uaRecieveHangup")[1]);
            assertTrue(a.isFinishing());
            // The screen is taken through its whole lifecycle before the record checks below.
            controller.pause().stop().destroy();

            // Exactly one record: a one-to-one call started by the app user and accepted.
            assertEquals(1, records.size());
            CallRecord record = records.get(0);
            assertEquals(peer.id, record.getPeerIds());
            assertEquals(0, record.getGroupCall());
            assertEquals(1, record.getInitiator());
            assertEquals(1, record.getCallAccepted());
            // After hang-up the SIP status must be back to IDLE.
            assertEquals(SipStatusManager.SipStatus.IDLE, SipStatusManager.getInstance().getStatus());
        } finally {
            tearDownCall();
        }
    }

    @Test
    public void thePeerDeclinesAndTheScreenSaysSoAndCloses() throws Exception {
        try {
            ActivityController<PeerVideoChatActivity> controller = call();
            final PeerVideoChatActivity a = controller.get();
            peer.take("uasRecieveVideoCall");
            peer.sip.sipUASCallReject();

            // The decline shows a toast with the reject text.
            waitFor("the rejection", () -> a.findViewById(R.id.tv_toast).getVisibility() == View.VISIBLE);
            assertEquals(a.getString(R.string.videotime_call_reject), text(a, R.id.tv_toast));
            // 1.1 s of main-looper time is enough for the screen to close after the toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(a.isFinishing());
            controller.pause().stop().destroy();
            assertEquals(1, records.size());
            // A declined call is recorded with callAccepted 2, against 1 for the answered call in
            // the test above.
            assertEquals(2, records.get(0).getCallAccepted());
        } finally {
            tearDownCall();
        }
    }

    @Test
    public void thePeersCallOpensTheCallScreenThroughMainServiceAndAnsweringConnects() throws Exception {
        try {
            String myId = String.valueOf(QijuApp.getUserInfo().getUserId());
            peer.sip.sipUACCallInvite(myId, true, "", "", "");
            // A one-element array lets the polling lambda hand out the intent it found.
            final Intent[] started = new Intent[1];
            // Each poll takes the next started activity; any other started screen is consumed and
            // the poll goes on until the call screen appears.
            waitFor("the call screen", () -> (started[0] = shadowOf(QijuApp.getApp()).getNextStartedActivity()) != null
                    && PeerVideoChatActivity.class.getName().equals(started[0].getComponent().getClassName()));
            assertEquals(peer.id, started[0].getStringExtra("remote_user"));
            // The default passed is true, so a missing extra fails here as well as a true one.
            assertTrue(!started[0].getBooleanExtra("is_initiator", true));

            // The screen is built from the intent MainService started, as the system would start
            // it.
            ActivityController<PeerVideoChatActivity> controller =
                    Robolectric.buildActivity(PeerVideoChatActivity.class, started[0]).setup();
            final PeerVideoChatActivity a = controller.get();
            assertEquals(View.VISIBLE, a.findViewById(R.id.tv_call_accept).getVisibility());
            a.findViewById(R.id.tv_call_accept).performClick();

            // Accepting sends the answer event to the peer with the app user's id.
            assertEquals(myId, peer.take("uacRecieveVideoAnswer")[1]);
            waitFor("the connection", () -> a.findViewById(R.id.rl_video_status).getVisibility() == View.VISIBLE);
            a.findViewById(R.id.tv_call_hungup).performClick();
            assertEquals(myId, peer.take("uaRecieveHangup")[1]);
            controller.pause().stop().destroy();
        } finally {
            tearDownCall();
        }
    }
}
