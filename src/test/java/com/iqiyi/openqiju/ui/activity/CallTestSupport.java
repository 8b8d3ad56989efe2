package com.iqiyi.openqiju.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.HistoryCallListListener;
import com.iqiyi.openqiju.manager.CallListenerManager;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.service.MainService;
import com.iqiyi.openqiju.utils.UIUtils;
import com.peldenor.sipjni.SipJni;
import com.peldenor.sipjni.SipRelayServer;
import com.renvaza.sip.SipStatusManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.api.ApiServer;

/** The app's user logged in on the stand-in API server and the SIP relay, and scripted peers on the relay. */
final class CallTestSupport {

    /** Another user's SIP engine on the relay, driven by the test. */
    static final class Peer {
        final SipJni sip = new SipJni();
        /**
         * Filled from SIP callbacks on other threads; the blocking queue hands them safely to the
         * test thread.
         */
        final BlockingQueue<String[]> inbox = new LinkedBlockingQueue<>();
        final String id;

        Peer(SipRelayServer relay, String id) throws Exception {
            this.id = id;
            // The account must exist on the relay before sipRegister below.
            relay.addAccount(id, "peer-" + id);
            sip.registerNativeStackListener(new SipJni.SipNativeStackListener() {
                @Override
                public void onEvent(String type, String arg1, String arg2) {
                    // Events are queued as {type, arg1, arg2}.
                    inbox.offer(new String[]{type, arg1, arg2});
                }

                @Override
                public void onMessage(String body, String from, String to, boolean result) {
                    // Messages are queued as {"message", from, body}, so take("message") finds
                    // them.
                    inbox.offer(new String[]{"message", from, body});
                }

                @Override
                public void onMessageAnswered(String imdnId) {
                }
            });
            sip.sipStackInit(id, "peer-" + id, "", "device-" + id, false);
            sip.sipRegister(relay.address(), id, "peer", "peer-" + id, "", "device-" + id, -1, false);
            // The constructor returns only after registration succeeds, or fails after 10 s.
            take("uaRegisterSuccess");
        }

        /** The next event (or "message") of this type, skipping others. */
        String[] take(String type) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Polls in short steps so the app's main looper keeps running while the peer
                // waits.
                String[] item = inbox.poll(50, TimeUnit.MILLISECONDS);
                idle();
                // Events of other types are dropped, not put back.
                if (item != null && type.equals(item[0])) {
                    return item;
                }
            }
            throw new AssertionError("peer " + id + " got no " + type);
        }

        void quit() {
            sip.sipStackQuit();
        }
    }

    private static SipRelayServer relay;
    private static stubs.conference.ConferenceServer conference;

    /**
     * One SIP relay for the JVM, joined to the API server: the SIP engine is one per process and
     * keeps the server it registered with.
     */
    static synchronized SipRelayServer relay() throws Exception {
        // Created once and shared by every test class in the JVM; synchronized so two callers
        // cannot create two relays.
        if (relay == null) {
            relay = new SipRelayServer();
            ApiServer.shared().joinRelay(relay);
            System.setProperty(com.renvaza.common.ServerOverride.PROPERTY, relay.address());
        }
        return relay;
    }

    /**
     * The SIP engine is one per process and reads its server from the preferences of the context it
     * was first made with (maybe another test class's application, with another relay): point it
     * at this JVM's relay, as the app's own fixed-server setting does in a fresh process.
     */
    static void pointTheSipEngineAtTheRelay() throws Exception {
        java.lang.reflect.Field instance = com.peldenor.sipjni.SIPManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object engine = instance.get(null);
        // With no engine yet, there is nothing to repoint.
        if (engine != null) {
            java.lang.reflect.Field ctx = com.peldenor.sipjni.SIPManager.class.getDeclaredField("context");
            ctx.setAccessible(true);
            // relay() also creates the relay if no test has done so yet.
            com.renvaza.common.PreferenceUtils.setString((Context) ctx.get(engine), "sipServerUrl", relay().address());
        }
    }

    /** Stops the process's SIP engine, so the next test class starts a fresh one (as a new process does). */
    static void releaseTheSipEngine() throws Exception {
        java.lang.reflect.Field instance = com.peldenor.sipjni.SIPManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        com.peldenor.sipjni.SIPManager engine = (com.peldenor.sipjni.SIPManager) instance.get(null);
        if (engine != null) {
            engine.stopStack();
            // A null instance makes the next use create a new engine.
            instance.set(null, null);
        }
    }

    /** One conference server for the JVM, set as the app's conference server. */
    static synchronized stubs.conference.ConferenceServer conference() throws Exception {
        if (conference == null) {
            conference = new stubs.conference.ConferenceServer();
            System.setProperty("conference.server", conference.url());
        }
        return conference;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the timeout, so one that turns true at the last
            // moment still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Logs a user in on the API server by SMS code (its SIP account on the joined relay) and makes it the app's user. */
    static UserInfo login(ApiServer server, String phone) throws Exception {
        UserInfo user = loginOnTheServer(server, phone);
        QijuApp.setUserInfo(user);
        UserPrefs.saveUserId(context(), user.getUserId());
        UserPrefs.saveNickname(context(), user.getNickname());
        return user;
    }

    /** Asks the API server for an SMS code and logs in with it, as the login screen does. */
    static UserInfo loginOnTheServer(ApiServer server, String phone) throws Exception {
        final Object[] answer = new Object[1];
        UIUtils.UIResponseCallback2<Object> cb = new UIUtils.UIResponseCallback2<Object>() {
            @Override
            public void uiCallback(Context c, Object data) {
                // A null success answer is recorded as "ok" so that the wait still ends.
                answer[0] = data == null ? "ok" : data;
            }

            @Override
            public void uiCallbackError(Context c, String code, String msg) {
                // Errors are recorded too, so the wait ends instead of timing out.
                answer[0] = "error:" + code;
            }
        };
        ContactApi.sendAuthcode(context(), "86", phone, "3.8.2", "", cb);
        waitFor("the code", () -> answer[0] != null);
        // Cleared so the next wait ends on the login answer, not on the code answer.
        answer[0] = null;
        // The code comes from the server's record of what it sent, not from an SMS.
        ContactApi.loginWithAuthcode(context(), "86", phone, server.codeSentTo("86", phone), cb);
        waitFor("the login", () -> answer[0] != null);
        return (UserInfo) answer[0];
    }

    /**
     * The SDK keeps one signal channel per process, created with the first test's application;
     * what it stores at SIP login (the hydra uid and token the conference requests sign with) is
     * put where this test's application reads it, as one process's preferences would hold it.
     */
    static void sharePreferencesOfTheProcess(UserInfo user) {
        com.renvaza.common.HydraSessionStore.setHydraUid(context(), String.valueOf(user.getUserId()));
        com.renvaza.common.HydraSessionStore.setHydraToken(context(), user.getToken());
    }

    /**
     * MainService started for the logged-in user and signed in on the relay; the calls it completes
     * are added to records until stopMainService.
     */
    static ServiceController<MainService> startMainService(UserInfo me, final List<CallRecord> records) throws Exception {
        // The status is reset so the wait below ends on this service's login, not on IDLE left by
        // an earlier test.
        SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.UNREGISTERED);
        // Must come before create(), so the service's SIP login goes to this JVM's relay.
        pointTheSipEngineAtTheRelay();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        waitFor("the SIP login", () -> SipStatusManager.getInstance().getStatus() == SipStatusManager.SipStatus.IDLE);
        // Done after the SIP login, which is when the SDK stores these values.
        sharePreferencesOfTheProcess(me);
        // Registered under "test", the key stopMainService removes.
        CallListenerManager.getInstance().addListener("test", new HistoryCallListListener() {
            @Override
            public void onCallComplete(CallRecord call) {
                records.add(call);
            }

            @Override
            public void onDelete(String id) {
            }
        });
        return service;
    }

    static void stopMainService(ServiceController<MainService> service) {
        // The listener is removed so completed calls stop going into this test's list.
        CallListenerManager.getInstance().removeListener("test");
        service.destroy();
    }

    private CallTestSupport() {
    }
}
