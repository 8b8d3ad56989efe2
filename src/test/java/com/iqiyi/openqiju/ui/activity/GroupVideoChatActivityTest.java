/*
 * Runs GroupVideoChatActivity against the shared API server, a SIP relay and a conference server,
 * with two scripted members, Bob and Carol, each a CallTestSupport.Peer on the relay. setUp grants
 * phone-state permission and reports Wi-Fi. It logs in a fresh user, adds both members under that
 * user's app id and starts MainService with the records list. The tests read the invitations the
 * members receive over SIP, answer them with SIP messages, put Bob into the room through joinRoom,
 * and watch the activity's status and member texts until it finishes; records then shows the
 * stored call. Each test stops the service and both peers, and the SIP engine is released once
 * after the class.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallTestSupport.context;
import static com.iqiyi.openqiju.ui.activity.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.LocalCameraStream;
import com.intel.webrtc.base.LocalCameraStreamParameters;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.base.WoogeenSurfaceRenderer;
import com.intel.webrtc.conference.ConferenceClient;
import com.intel.webrtc.conference.ConferenceClientConfiguration;
import com.intel.webrtc.conference.PublishOptions;
import com.intel.webrtc.conference.User;
import com.iqiyi.hydra.room.Utils;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.service.MainService;
import com.peldenor.sipjni.SipRelayServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.api.ApiServer;
import stubs.conference.ConferenceServer;

/**
 * A group call of the app's user with two scripted members (SIP engines on the relay; one of them
 * joins the room through the conference SDK stand-in), on the conference stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class GroupVideoChatActivityTest {
    /**
     * Shared by every test in the class and set once in startServers.
     */
    private static SipRelayServer relay;
    private static ConferenceServer conference;
    private static ApiServer server;

    @BeforeClass
    public static void startServers() throws Exception {
        server = ApiServer.shared();
        relay = CallTestSupport.relay();
        conference = CallTestSupport.conference();
    }


    /**
     * Waits at most 10 s; poll returns null on timeout, and the assertion turns that into a
     * failure instead of a hang.
     */
    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived in 10 s", item);
        return item;
    }

    /** A member's conference client in the room, publishing its camera. */
    private static ConferenceClient joinRoom(Context c, String roomId, String member) throws Exception {
        // Capacity two covers the join answer and the publish answer; each callback puts either
        // its result or its exception into the queue.
        final BlockingQueue<Object> done = new ArrayBlockingQueue<>(2);
        final ConferenceClient client = new ConferenceClient(new ConferenceClientConfiguration());
        // Joins with a room token that Utils builds for this member and room.
        client.join(Utils.getRoomToken(c, roomId, member, true), new ActionCallback<User>() {
            @Override
            public void onSuccess(User user) {
                done.offer(user);
            }

            @Override
            public void onFailure(WoogeenException e) {
                done.offer(e);
            }
        });
        // A failed join puts a WoogeenException in the queue instead of a User, which fails this
        // check.
        assertTrue(await(done) instanceof User);
        // Publishing starts only after the join is confirmed; the string "published" tells success
        // apart from an exception in the same queue.
        client.publish(new LocalCameraStream(new LocalCameraStreamParameters(true, true)), new PublishOptions(),
                new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        done.offer("published");
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                        done.offer(e);
                    }
                });
        assertEquals("published", await(done));
        return client;
    }

    /**
     * Grows by three per test: one phone number for the app's user and one for each member.
     */
    private static int users;
    private UserInfo me;
    private String myId;
    private CallTestSupport.Peer bob;
    private CallTestSupport.Peer carol;
    private ServiceController<MainService> service;
    private final List<CallRecord> records = new ArrayList<>();

    @AfterClass
    public static void releaseEngine() throws Exception {
        CallTestSupport.releaseTheSipEngine();
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(QijuApp.getApp()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With users at 3 the numbers are 1370606 followed by 1003 for the user, 1004 for Bob and
        // 1005 for Carol; the next test moves on to 1006 through 1008.
        users += 3;
        me = CallTestSupport.login(server, "1370606" + (1000 + users));
        myId = String.valueOf(me.getUserId());
        // Each member is added under the logged-in user's app id, and its Peer is created on the
        // relay with the member's numeric id as a string.
        bob = new CallTestSupport.Peer(relay, String.valueOf(server.addUser("1370606" + (1001 + users), "Bob", me.getAppId()).id));
        carol = new CallTestSupport.Peer(relay, String.valueOf(server.addUser("1370606" + (1002 + users), "Carol", me.getAppId()).id));
        // records is handed to the service here and inspected later for the saved call.
        service = CallTestSupport.startMainService(me, records);
    }

    @After
    public void tearDown() {
        CallTestSupport.stopMainService(service);
        bob.quit();
        carol.quit();
    }

    @Test
    public void invitedMembersAnswerJoinAndLeaveAndTheCallIsRecorded() throws Exception {
        ConferenceClient bobInRoom = null;
        try {
            // The extras describe a group call this user starts and must create: needCreate is
            // true, and invited, join, transfered and passThrough are false.
            Intent intent = new Intent(context(), GroupVideoChatActivity.class)
                    .putStringArrayListExtra("inviteMembers", new ArrayList<>(Arrays.asList(bob.id, carol.id)))
                    .putExtra("groupId", "qijuProGroup").putExtra("creator", myId)
                    .putExtra("invited", false).putExtra("needCreate", true).putExtra("transfered", false)
                    .putExtra("passThrough", false).putExtra("join", false);
            ActivityController<GroupVideoChatActivity> controller = Robolectric.buildActivity(GroupVideoChatActivity.class, intent).setup();
            final GroupVideoChatActivity a = controller.get();

            // Index 2 of what take returns is the message body, a JSON invitation whose roomId
            // names the room the app created.
            JSONObject invite = new JSONObject(bob.take("message")[2]);
            assertEquals("inviteMessage", invite.getString("status"));
            String roomId = invite.getString("roomId");
            assertTrue(conference.hasRoom(roomId));
            assertEquals(roomId, new JSONObject(carol.take("message")[2]).getString("roomId"));
            // Requiring the connected status text as well as room membership makes the wait end
            // only once the activity also sees itself as connected.
            waitFor("the app in the room", () -> conference.users(roomId).contains(myId)
                    && a.getString(R.string.group_call_connected).equals(text(a, R.id.tv_group_status)));
            // The first child of the remote container renders the room's mixed stream, whose id is
            // the room id plus "-mix".
            WoogeenSurfaceRenderer remote = (WoogeenSurfaceRenderer) ((ViewGroup) a.findViewById(R.id.fl_group_remote_container)).getChildAt(0);
            assertEquals(roomId + "-mix", remote.getStream().getId());
            assertTrue(conference.publishers(roomId).contains(myId));

            // A groupChat reply naming the invitation's room and call id; its status is set just
            // before each member sends it.
            JSONObject reply = new JSONObject().put("type", "groupChat").put("roomId", roomId)
                    .put("callId", invite.getString("callId"));
            // Bob accepts over SIP, then joins and publishes for real; the member list names him
            // once he is in the room.
            bob.sip.sipUACRunMessage(myId, reply.put("status", "accept").toString(), false, null);
            bobInRoom = joinRoom(context(), roomId, bob.id);
            waitFor("Bob in the call", () -> text(a, R.id.tv_group_members).contains(name(bob.id)));
            assertTrue(conference.publishers(roomId).contains(bob.id));

            // put replaces the status key on the same object, so Carol sends the same room and
            // call id with deny.
            carol.sip.sipUACRunMessage(myId, reply.put("status", "deny").toString(), false, null);
            waitFor("Carol's refusal", () -> a.getString(R.string.group_call_rejected, name(carol.id)).equals(text(a, R.id.tv_group_status)));

            // The leave callbacks are empty; the test follows the activity's texts instead.
            bobInRoom.leave(new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onFailure(WoogeenException e) {
                }
            });
            // Cleared so the finally block does not make Bob leave a second time.
            bobInRoom = null;
            waitFor("Bob gone", () -> !text(a, R.id.tv_group_members).contains(name(bob.id)));
            // with only the app left in the room, the call ends as the code ends it
            waitFor("the end of the call", a::isFinishing);
            waitFor("the app out of the room", () -> !conference.users(roomId).contains(myId));
            // Completes the activity's lifecycle before records are read.
            controller.pause().stop().destroy();

            // One record for the whole call: its peer ids hold only Bob, who joined, not Carol,
            // who refused; the user is marked as initiator and the call as accepted.
            assertEquals(1, records.size());
            CallRecord record = records.get(0);
            assertEquals(1, record.getGroupCall());
            assertEquals(bob.id, record.getPeerIds());
            assertEquals(1, record.getInitiator());
            assertEquals(1, record.getCallAccepted());
        } finally {
            // Reached with a client still set only when something failed before Bob left, so the
            // room is not left occupied.
            if (bobInRoom != null) {
                bobInRoom.leave(new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                    }
                });
            }
        }
    }

    @Test
    public void aPeerCallMovedToAGroupCallKeepsThePeerInTheRoom() throws Exception {
        // Starts a one-to-one video call from the user to Bob, to be moved into a group call
        // below.
        Intent call = new Intent(context(), PeerVideoChatActivity.class)
                .putExtra("remote_user", bob.id).putExtra("is_initiator", true).putExtra("is_video", true);
        ActivityController<PeerVideoChatActivity> peerCall = Robolectric.buildActivity(PeerVideoChatActivity.class, call).setup();
        // Waits for Bob's engine to receive the incoming call before answering it.
        bob.take("uasRecieveVideoCall");
        bob.sip.sipUASCallAnswer(true, "");
        // the caller reserves a room for the call on the conference server and tells the peer
        JSONObject reserved = new JSONObject(bob.take("message")[2]);
        assertEquals("reservedRoom", reserved.getString("type"));
        final String roomId = reserved.getString("roomId");
        assertTrue(conference.hasRoom(roomId));

        // Carol is passed as a UserInfo typed as Contact, with only her user id set.
        Contact invited = new UserInfo();
        invited.setUserId(Long.parseLong(carol.id));
        Bundle picked = new Bundle();
        picked.putParcelableArrayList("members", new ArrayList<>(Arrays.asList(invited)));
        // Feeds the picker's result straight to the activity: request code 0, result code 1, with
        // the members bundled under selectMember.
        peerCall.get().onActivityResult(0, 1, new Intent().putExtra("selectMember", picked));
        // Moving to a group call finishes the peer screen at once and starts the group screen with
        // the reserved room and Bob as the peer carried over.
        assertTrue(peerCall.get().isFinishing());
        Intent group = shadowOf(peerCall.get()).getNextStartedActivity();
        assertEquals(GroupVideoChatActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(roomId, group.getStringExtra("roomId"));
        assertEquals(bob.id, group.getStringExtra("peer_to_group_peer_id"));
        peerCall.pause().stop().destroy();

        // The group screen is built from the intent the peer call started.
        ActivityController<GroupVideoChatActivity> controller = Robolectric.buildActivity(GroupVideoChatActivity.class, group).setup();
        final GroupVideoChatActivity a = controller.get();
        JSONObject invite = new JSONObject(bob.take("message")[2]);
        assertEquals("inviteMessage", invite.getString("status"));
        assertEquals(roomId, invite.getString("roomId"));
        // The invitation's extra repeats the reserved room under single-talk-reserve-room-id.
        assertEquals(roomId, invite.getJSONObject("extra").getString("single-talk-reserve-room-id"));
        assertEquals(roomId, new JSONObject(carol.take("message")[2]).getString("roomId"));
        waitFor("the app in the room", () -> conference.users(roomId).contains(myId));

        ConferenceClient bobInRoom = joinRoom(context(), roomId, bob.id);
        waitFor("Bob in the group call", () -> text(a, R.id.tv_group_members).contains(name(bob.id)));
        // Hanging up finishes the activity at once, as the next assertion checks; leaving the
        // conference room comes later, hence the wait after it.
        a.findViewById(R.id.tv_group_hangup).performClick();
        assertTrue(a.isFinishing());
        waitFor("the app out of the room", () -> !conference.users(roomId).contains(myId));
        controller.pause().stop().destroy();
        // Only the last record is checked, since the earlier peer call may have stored one of its
        // own.
        assertEquals(bob.id, records.get(records.size() - 1).getPeerIds());
        bobInRoom.leave(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(WoogeenException e) {
            }
        });
    }

    /**
     * Resolves a member's display name through PeerNameUtils from its id, as both a string and a
     * number, so the activity's texts can be matched.
     */
    private static String name(String id) {
        return com.iqiyi.openqiju.utils.PeerNameUtils.getPeerName(id, Long.parseLong(id));
    }

    /**
     * Reads a view's current text; the cast throws ClassCastException if the id does not belong to
     * a TextView.
     */
    private static String text(GroupVideoChatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
