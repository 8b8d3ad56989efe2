/*
 * Runs the app's MainService through SIP signalling against a relay, with a scripted peer that
 * sends and receives JSON messages. The server and relay are created once for the whole class.
 * Each test gets a freshly logged-in user, a new peer, and a reset SIP status in setUp. Most tests
 * start the service and wait for the SIP status to reach IDLE before sending anything. The checks
 * cover status answers (idle, busy during an outgoing video call, idle again), a group invite that
 * must start the group call screen with the invite's fields, and a refused registration that must
 * end in the kick-off broadcast.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallTestSupport.context;
import static com.iqiyi.openqiju.ui.activity.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.service.MainService;
import com.peldenor.sipjni.SipRelayServer;
import com.renvaza.sip.SipStatusManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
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

/**
 * MainService's signalling for the logged-in user A on the SIP relay stand-in, with user B as a
 * scripted SIP engine: status queries both ways, a group-call invite, a refused registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class MainServiceSignallingTest {
    private static SipRelayServer relay;
    private static ApiServer server;
    /**
     * Shared across tests so each setUp picks phone numbers not used before in this run; it grows
     * by two per test, one for the app user and one for the peer.
     */
    private static int users;

    private String myId;
    private CallTestSupport.Peer bob;
    private ServiceController<MainService> service;

    @BeforeClass
    public static void startServers() throws Exception {
        server = ApiServer.shared();
        relay = CallTestSupport.relay();
        CallTestSupport.conference();
    }

    @AfterClass
    public static void releaseEngine() throws Exception {
        // Runs once after every test of the class has finished.
        CallTestSupport.releaseTheSipEngine();
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(QijuApp.getApp()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With users at 2 after the first increment, the app user's phone ends in 1002 and the
        // peer's in 1003; the next test gets 1004 and 1005, so the two numbers never collide
        // across tests.
        users += 2;
        myId = String.valueOf(CallTestSupport.login(server, "1370609" + (1000 + users)).getUserId());
        // The peer's account is added with the logged-in user's app id.
        bob = new CallTestSupport.Peer(relay, String.valueOf(server.addUser("1370609" + (1001 + users), "Bob",
                QijuApp.getUserInfo().getAppId()).id));
        // The status is shared process-wide, so resetting it makes startLoggedIn's wait for IDLE
        // pass only after this test's own login, not on a status left over from an earlier test.
        SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.UNREGISTERED);
        CallTestSupport.pointTheSipEngineAtTheRelay();
    }

    @After
    public void tearDown() {
        // Null when a test failed before building the service.
        if (service != null) {
            service.destroy();
        }
        bob.quit();
    }

    private void startLoggedIn() throws Exception {
        // create() runs the service's onCreate, which is expected to register on SIP; the wait
        // below fails the test if IDLE is not reached.
        service = Robolectric.buildService(MainService.class).create();
        waitFor("the SIP login", () -> SipStatusManager.getInstance().getStatus() == SipStatusManager.SipStatus.IDLE);
        CallTestSupport.sharePreferencesOfTheProcess(QijuApp.getUserInfo());
    }

    /** B asks A's status; A's MainService answers with the query id. */
    private String statusOfTheAppAskedByBob(String uqid) throws Exception {
        // The query body carries the caller's uqid, which the answer must echo so the asker can
        // match it.
        bob.sip.sipUACRunMessage(myId, "{\"type\":\"query\",\"uqid\":\"" + uqid + "\",\"request\":\"status\"}", false, null);
        // The next "message" event the peer receives; the test reads the body at index 2.
        JSONObject answer = new JSONObject(bob.take("message")[2]);
        assertEquals(uqid, answer.getString("uqid"));
        // The response field is itself a JSON string, so it is parsed a second time to reach
        // status.
        return new JSONObject(answer.getString("response")).getString("status");
    }

    @Test
    public void statusQueriesAreAnsweredIdleThenBusyInACallAndTheAppReadsThePeersAnswer() throws Exception {
        startLoggedIn();
        assertEquals("idle", statusOfTheAppAskedByBob("q1"));

        // the app asks B (the user detail screen's online status) and B's answer reaches the listener
        final List<SipStatusManager.SipStatus> heard = new CopyOnWriteArrayList<>();
        // This is the app-side SipStatusManager in com.iqiyi.openqiju.sip, not the imported one; a
        // CopyOnWriteArrayList lets the callback add to the list while the polling loop reads it.
        com.iqiyi.openqiju.sip.SipStatusManager.getInstance().startQuery(heard::add, bob.id);
        JSONObject asked = new JSONObject(bob.take("message")[2]);
        assertEquals("status", asked.getString("request"));
        // The reply reuses the uqid the app generated, so the app can tie the busy answer to its
        // own query.
        bob.sip.sipUACRunMessage(myId, new JSONObject().put("type", "query").put("uqid", asked.getString("uqid"))
                .put("response", "{\"status\":\"busy\"}").toString(), false, null);
        waitFor("B's answer", () -> heard.contains(SipStatusManager.SipStatus.BUSY));
        // Ends the query before the call, so later status traffic is not mixed with this listener.
        com.iqiyi.openqiju.sip.SipStatusManager.getInstance().stopQuery();

        // Starts an outgoing video call to the peer as initiator; waiting for the invite to reach
        // the peer makes sure the app is in a call before q2 is asked.
        ActivityController<PeerVideoChatActivity> call = Robolectric.buildActivity(PeerVideoChatActivity.class,
                new Intent(context(), PeerVideoChatActivity.class).putExtra("remote_user", bob.id)
                        .putExtra("is_initiator", true).putExtra("is_video", true)).setup();
        bob.take("uasRecieveVideoCall");
        assertEquals("busy", statusOfTheAppAskedByBob("q2"));
        // Cancelling and destroying the call screen must bring the status back to idle for q3.
        call.get().findViewById(R.id.tv_call_cancel).performClick();
        call.pause().stop().destroy();
        assertEquals("idle", statusOfTheAppAskedByBob("q3"));
    }

    @Test
    public void aGroupInviteOpensTheGroupCallScreenWithTheInvitersRoom() throws Exception {
        startLoggedIn();
        // A group invite: the members field is a comma-separated id list, and extra type "screen"
        // is expected to set the shareScreen extra.
        bob.sip.sipUACRunMessage(myId, "{\"type\":\"groupChat\",\"status\":\"inviteMessage\",\"roomId\":\"room9\","
                + "\"groupId\":\"g9\",\"creator\":\"" + bob.id + "\",\"members\":\"" + myId + "," + bob.id
                + "\",\"extra\":{\"type\":\"screen\"}}", false, null);
        // A one-element array lets the lambda hand the matched intent out; each poll consumes the
        // next started activity, so other screens started first are passed over.
        final Intent[] started = new Intent[1];
        waitFor("the group call screen", () -> (started[0] = shadowOf(QijuApp.getApp()).getNextStartedActivity()) != null
                && GroupVideoChatActivity.class.getName().equals(started[0].getComponent().getClassName()));
        assertEquals(bob.id, started[0].getStringExtra("peerId"));
        assertEquals("room9", started[0].getStringExtra("roomId"));
        assertEquals("g9", started[0].getStringExtra("groupId"));
        assertEquals(bob.id, started[0].getStringExtra("creator"));
        assertEquals(myId + "," + bob.id, started[0].getStringExtra("members"));
        assertTrue(started[0].getBooleanExtra("invited", false));
        assertTrue(started[0].getBooleanExtra("shareScreen", false));
        // the call id the screen answers with is the one acked to the inviter
        JSONObject ack = new JSONObject(bob.take("message")[2]);
        assertEquals(ack.getString("callId"), started[0].getStringExtra("callId"));
    }

    @Test
    public void aRefusedRegistrationKicksTheUserOff() throws Exception {
        // Registers the user's SIP account on the relay under a different token, so registration
        // is refused; startLoggedIn is not used because the status would never reach IDLE.
        relay.addAccount(myId, "a-token-that-is-not-the-users");
        service = Robolectric.buildService(MainService.class).create();
        waitFor("the kick-off broadcast", () -> {
            // Scans every broadcast sent so far for the kick-off action.
            for (Intent sent : shadowOf(QijuApp.getApp()).getBroadcastIntents()) {
                if ("com.iqiyi.sec.check.kickoff".equals(sent.getAction())) {
                    return true;
                }
            }
            return false;
        });
    }
}
