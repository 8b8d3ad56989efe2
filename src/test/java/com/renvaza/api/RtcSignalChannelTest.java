/*
 * Runs RtcSignalChannel end to end against a local SIP relay. User 1001 logs in through a channel
 * built by ChannelFactory, and a separate SipJni engine registered as 2002 plays the other side of
 * queries, messages and calls. Every callback, from the channel's listeners or from the second
 * engine, is pushed onto a bounded blocking queue. take and takeOther poll those queues with a
 * 10-second limit, so a callback that never comes fails the test instead of hanging it. Each test
 * opens the channel and waits for the "ok" login before it registers 2002, and tearDown closes
 * both ends and clears the shared listener.
 */
package com.renvaza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.peldenor.sipjni.SipJni;
import com.peldenor.sipjni.SipRelayServer;
import com.renvaza.c.CallInfo;
import com.renvaza.c.DeviceInfo;
import com.renvaza.c.Endpoint;
import com.renvaza.c.MediaStats;
import com.renvaza.c.Peer;
import com.renvaza.common.ServerOverride;
import com.renvaza.core.event.EventEmitter;
import com.renvaza.sip.channel.SipChannelImpl;
import com.renvaza.sip.factory.ChannelFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The signal channel as the app builds it (SipChannelImpl over SIPManager) against the SIP relay
 * stand-in: user 1001 through the channel, user 2002 as another device's SIP engine. One relay
 * serves the class, as SIPManager is a process-wide singleton that keeps the first context.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcSignalChannelTest {
    /**
     * Static, so every test in the class uses one relay, which holds only the accounts
     * 1001/token-a and 2002/token-b.
     */
    private static SipRelayServer relay;
    private RtcSignalChannel channel;
    private SipJni other;
    /**
     * Holds "ok" for each successful login and the failure code for each refused one; the tests
     * read them in arrival order.
     */
    private final BlockingQueue<String> login = new ArrayBlockingQueue<>(16);
    /**
     * Holds a MediaStats for a peer call or a CallInfo for a group call; each test casts to the
     * type it expects.
     */
    private final BlockingQueue<Object> calls = new ArrayBlockingQueue<>(16);
    /**
     * Holds an Endpoint for each incoming query request and a Peer for each query response.
     */
    private final BlockingQueue<Object> queries = new ArrayBlockingQueue<>(16);
    /**
     * Each entry is {type, arg1, arg2} for an engine event or {"message", sender, body} for a
     * message. It is larger than the other queues because takeOther reads and discards entries it
     * does not want.
     */
    private final BlockingQueue<String[]> otherInbox = new ArrayBlockingQueue<>(64);

    @BeforeClass
    public static void startRelay() throws Exception {
        relay = new SipRelayServer();
        relay.addAccount("1001", "token-a");
        relay.addAccount("2002", "token-b");
        // Set in @BeforeClass, so the override already names the relay's host:port before any test
        // builds a channel.
        System.setProperty(ServerOverride.PROPERTY, relay.address());
    }

    @AfterClass
    public static void stopRelay() throws Exception {
        // Removed so later test classes in the same JVM do not inherit the relay address.
        System.clearProperty(ServerOverride.PROPERTY);
        relay.close();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Installed before any test calls openChannel, so the result of loginWithCredentials
        // already has a listener that feeds the login queue.
        ListenerHolder.getInstance().setListener(new ListenerHolder.ErrorListener() {
            @Override
            public void onRtcLoginFailure(String code, String msg) {
                login.offer(code);
            }

            @Override
            public void onRtcLoginSuccess() {
                login.offer("ok");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // These are null checks because registerOther runs in only some tests; the
        // refused-registration and auth-cookie tests never create other.
        if (channel != null) {
            channel.close();
        }
        if (other != null) {
            other.sipStackQuit();
        }
        // The holder is process-wide, so clearing it keeps a later test's login results out of
        // this instance's queue.
        ListenerHolder.getInstance().clearListener();
    }

    /**
     * Builds the SIP client with fixed settings and a per-user device id such as "device-1001". It
     * wraps the client in the channel and attaches the call and query listeners before openChannel
     * and the login. The login result arrives later, on the login queue.
     */
    private void openChannel(String uid, String token) {
        Application app = RuntimeEnvironment.getApplication();
        SipChannelImpl sip = ChannelFactory.createBuilder(app)
                .setAppId("1")
                .setServerUrl("http://signal.example/SipIpServer/getIp")
                .setFixedServerIp("203.0.113.10")
                .setDeviceId("device-" + uid)
                .setConnectTimeout(10 * 1000L)
                .setResponseTimeout(30 * 1000L)
                .build();
        channel = new RtcSignalChannel(app);
        channel.setSipClient(sip);
        channel.setCallListener(new RtcSignalChannel.CallListener() {
            @Override
            public void onPeerCall(MediaStats info) {
                calls.offer(info);
            }

            @Override
            public void onGroupCall(CallInfo info) {
                calls.offer(info);
            }

            // No test waits for call ends or P2P calls, so these callbacks are left empty.
            @Override
            public void onPeerCallEnd(MediaStats info) {
            }

            @Override
            public void onGroupCallEnd(CallInfo info) {
            }

            @Override
            public void onP2pCall(DeviceInfo info) {
            }
        });
        channel.setSipQueryListener(new RtcSignalChannel.SipQueryListener() {
            @Override
            public void onQueryRequest(Endpoint request) {
                queries.offer(request);
            }

            @Override
            public void onQueryResponse(Peer response) {
                queries.offer(response);
            }
        });
        channel.openChannel();
        // The token is passed for both credential arguments; with a wrong token the relay refuses
        // the REGISTER.
        channel.loginWithCredentials(uid, "name-" + uid, token, token, -1, "device-" + uid);
    }

    private void registerOther() throws Exception {
        other = new SipJni();
        // The listener is registered before sipStackInit and sipRegister, so the registration
        // event is already captured.
        other.registerNativeStackListener(new SipJni.SipNativeStackListener() {
            @Override
            public void onEvent(String type, String arg1, String arg2) {
                otherInbox.offer(new String[]{type, arg1, arg2});
            }

            @Override
            public void onMessage(String body, String from, String to, boolean result) {
                otherInbox.offer(new String[]{"message", from, body});
            }

            @Override
            public void onMessageAnswered(String imdnId) {
            }
        });
        other.sipStackInit("2002", "token-b", "", "device-2002", false);
        other.sipRegister(relay.address(), "2002", "Bob", "token-b", "", "device-2002", -1, false);
        // The test requires the first event from the engine to be the registration success, not
        // merely any registration event.
        assertEquals("uaRegisterSuccess", take(otherInbox)[0]);
    }

    /**
     * Returns the queue head if it arrives within 10 seconds; otherwise it throws AssertionError
     * rather than returning null.
     */
    private static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(10, TimeUnit.SECONDS);
        if (item == null) {
            throw new AssertionError("nothing arrived in 10 s");
        }
        return item;
    }

    /**
     * Skips entries of other types; for example, waiting for "message" discards an earlier
     * "uacRecieveRinging". Each skipped entry restarts the 10-second limit, so the total wait can
     * exceed 10 seconds.
     */
    private String[] takeOther(String type) throws InterruptedException {
        while (true) {
            String[] item = take(otherInbox);
            if (type.equals(item[0])) {
                return item;
            }
        }
    }

    @Test
    public void queriesTravelBothWaysBetweenRegisteredUsers() throws Exception {
        openChannel("1001", "token-a");
        assertEquals("ok", take(login));
        registerOther();

        // 2002 asks 1001's status; the channel's query listener gets it and its answer goes back.
        other.sipUACRunMessage("1001", "{\"type\":\"query\",\"uqid\":\"q1\",\"request\":\"status\"}", false, null);
        Endpoint request = (Endpoint) take(queries);
        assertEquals("2002", request.getHost());
        assertEquals("status", request.getPort());
        assertEquals("q1", request.getProtocol());
        // The reply is addressed by name (the asker 2002) and carries the uqid in region and the
        // raw answer text in address. The body that reaches 2002 then holds uqid "q1" and that
        // text under "response".
        Peer reply = new Peer();
        reply.setName(request.getHost());
        reply.setRegion(request.getProtocol());
        reply.setAddress("{\"status\":\"idle\"}");
        channel.sendQueryResponse(reply);
        String[] answer = takeOther("message");
        assertEquals("1001", answer[1]);
        JSONObject body = new JSONObject(answer[2]);
        assertEquals("q1", body.getString("uqid"));
        assertEquals("{\"status\":\"idle\"}", body.getString("response"));

        // 1001 asks 2002; 2002's answer reaches the channel's listener as a Peer.
        Endpoint ask = new Endpoint();
        ask.setHost("2002");
        ask.setPort("status");
        ask.setProtocol("q2");
        channel.sendQuery(ask);
        JSONObject asked = new JSONObject(takeOther("message")[2]);
        assertEquals("status", asked.getString("request"));
        // The response is itself a JSON string escaped inside the message JSON. The listener gets
        // it back unparsed in the Peer's address.
        other.sipUACRunMessage("1001", "{\"type\":\"query\",\"uqid\":\"q2\",\"response\":\"{\\\"status\\\":\\\"busy\\\"}\"}", false, null);
        Peer peer = (Peer) take(queries);
        assertEquals("2002", peer.getName());
        assertEquals("q2", peer.getRegion());
        assertEquals("{\"status\":\"busy\"}", peer.getAddress());
    }

    @Test
    public void incomingInviteReachesTheCallListenerWithCallerAndType() throws Exception {
        openChannel("1001", "token-a");
        assertEquals("ok", take(login));
        registerOther();

        other.sipUACCallInvite("1001", true, "sdp", "", "");
        // The caller's id lands in codec and the display name given at 2002's registration ("Bob")
        // in bitrate.
        MediaStats call = (MediaStats) take(calls);
        assertEquals("2002", call.codec);
        assertEquals("Bob", call.bitrate);
        assertTrue(call.active);
        // The relay answers the INVITE by sending uacRecieveRinging back to the caller, carrying
        // the callee id.
        assertEquals("1001", takeOther("uacRecieveRinging")[1]);
    }

    @Test
    public void outgoingCallHearsRingingAnswerAndHangUp() throws Exception {
        openChannel("1001", "token-a");
        assertEquals("ok", take(login));
        registerOther();
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(16);
        // Each channel event is reduced to "name peer", such as "ringing 2002", so the sequence of
        // events can be compared as strings.
        channel.on("event", new EventEmitter.Listener() {
            @Override
            public void call(Object... args) {
                events.offer(args[0] + " " + args[1]);
            }
        });

        // The call is only accepted if 2002 sees an incoming video call from 1001 and the channel
        // then reports ringing, answer and hang-up in that order.
        assertTrue(channel.inviteCall("2002", "offer-sdp", true, ""));
        assertEquals("1001", takeOther("uasRecieveVideoCall")[1]);
        assertEquals("ringing 2002", take(events));
        other.sipUASCallAnswer(true, "answer-sdp");
        assertEquals("video-answer 2002", take(events));
        other.sipUASCallHangup();
        assertEquals("hangup 2002", take(events));
    }

    @Test
    public void groupInviteReachesTheCallListenerAndIsAcked() throws Exception {
        openChannel("1001", "token-a");
        assertEquals("ok", take(login));
        registerOther();

        other.sipUACRunMessage("1001", "{\"type\":\"groupChat\",\"status\":\"inviteMessage\",\"roomId\":\"room7\","
                + "\"groupId\":\"g1\",\"creator\":\"2002\",\"members\":\"1001,2002\",\"extra\":{\"type\":\"video\"}}", false, null);
        // The group invite's creator, roomId, groupId and members come back in roomName, appId,
        // deviceId and region.
        CallInfo group = (CallInfo) take(calls);
        assertEquals("2002", group.roomName);
        assertEquals("room7", group.appId);
        assertEquals("g1", group.deviceId);
        assertEquals("1001,2002", group.region);
        // The channel acknowledges the invite to 2002 with a message whose callId equals the
        // CallInfo's token.
        JSONObject ack = new JSONObject(takeOther("message")[2]);
        assertEquals("ack", ack.getString("status"));
        assertEquals(group.token, ack.getString("callId"));
    }

    @Test
    public void expiredAuthCookieEventSignsTheUserOff() throws Exception {
        openChannel("1001", "token-a");
        assertEquals("ok", take(login));
        // sendServerEvent is true only while 1001 holds a live registration on the relay, so this
        // also checks that the login reached it.
        assertTrue(relay.sendServerEvent("1001", "sipServer00000000", "authcookie_expire"));
        String code;
        do {
            code = take(login); // registration repeats while the protocol test runs
        } while ("ok".equals(code));
        assertEquals("201", code);
    }

    @Test
    public void refusedRegistrationReachesTheLoginFailureListener() throws Exception {
        openChannel("1001", "wrong-token");
        // The relay refuses the REGISTER with 403, but the login listener receives "201", so the
        // code comes from the channel rather than from the SIP status.
        assertEquals("201", take(login));
    }
}
