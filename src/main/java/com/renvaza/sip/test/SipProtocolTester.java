/*
 * Runs a timed SIP self-check and asks a FallbackListener to switch to TCP if it fails. start
 * schedules three timers: one sends up to five registers a second apart, one sends up to five test
 * messages with random keys to a fixed server peer, and a ten-second timeout judges the run.
 * onRegisterResult and onMessage, called from outside, count successful registers and returned
 * keys. If either count is zero at the timeout, switchToTcp is called and the state is reset; the
 * running flag under lock allows only one run at a time.
 */
package com.renvaza.sip.test;

import com.renvaza.core.log.Logger2;
import com.peldenor.sipjni.SIPManager;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * udp异常检测，在检测中如果发生错误，执行降级操作
 * 自动化测试，msg消息和register注册都测试
 * udp降级为tcp
 * 步骤：
 * 1.发送至服务，msg消息
 * 2.发送至服务，register注册包
 * 3.服务收到，需要回msg消息，如果超时仍未收到，执行降级操作
 */
public class SipProtocolTester {

    /**
     * Created eagerly so every callback and timer works on one shared set of counters.
     */
    private static final SipProtocolTester instance = new SipProtocolTester();

    private Timer registerTimer;
    private RegisterTask registerTask;
    private Timer inviteTimer;
    private InviteTask inviteTask;
    private Timer timeoutTimer;
    private TimeoutTask timeoutTask;

    private final Object lock = new Object();
    private boolean running = false;
    private int registerCount = 0;
    private int registerSuccessCount = 0;
    private int inviteCount = 0;
    private int inviteOkCount = 0;
    /**
     * A copy-on-write set, because keys are added on the message timer's thread and looked up on
     * whichever thread calls onMessage.
     */
    private Set<String> sentKeys = new CopyOnWriteArraySet<>();

    private SIPManager sipManager = null;
    private FallbackListener listener = null;

    private SipProtocolTester() {
    }

    public static SipProtocolTester getInstance() {
        return instance;
    }

    public void start(FallbackListener listener, SIPManager sipManager1) {
        // Only the flag and counters change under the lock; the timers are created after it is
        // released.
        synchronized (lock) {
            if (running) {
                Logger2.warn("Sip", "SipProtocolManager", "Sip Protocol Test Already Running.");
                return;
            }

            this.listener = listener;
            this.sipManager = sipManager1;
            this.running = true;
            this.registerCount = 0;
            this.registerSuccessCount = 0;
            this.inviteCount = 0;
            this.inviteOkCount = 0;
            this.sentKeys.clear();

            Logger2.info("Sip", "SipProtocolManager", "Sip Protocol Test Start.");
        }

        // Cancelling any timer left from an earlier run stops two tasks of the same kind from
        // running together and lets the old timer thread end.
        if (null != registerTimer) {
            registerTimer.cancel();
            registerTimer.purge();
        }
        registerTimer = new Timer();
        registerTask = new RegisterTask();
        // Registers go out at about 0.5, 1.5, 2.5, 3.5 and 4.5 s and messages at 1 to 5 s, so all
        // are sent well before the verdict at 10 s.
        registerTimer.schedule(registerTask, 500, 1000); // 500毫秒后执行，每隔1秒钟执行一次

        if (null != inviteTimer) {
            inviteTimer.cancel();
            inviteTimer.purge();
        }
        inviteTimer = new Timer();
        inviteTask = new InviteTask();
        inviteTimer.schedule(inviteTask, 1000, 1000); // 1秒后执行，每隔1秒钟执行一次

        if (null != timeoutTimer) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        timeoutTimer = new Timer();
        timeoutTask = new TimeoutTask();
        timeoutTimer.schedule(timeoutTask, 10000); // 10秒后执行
    }

    public void onMessage(String peerId, String source) {
        try {
            // Only replies from the fixed server peer with status "inviteMessage" are considered;
            // malformed JSON or a missing field throws and is swallowed by the catch.
            if (!"sipServer00000000".equalsIgnoreCase(peerId)) return;

            final JSONObject obj = new JSONObject(source);
            final String status = obj.getString("status");
            if (!"inviteMessage".equalsIgnoreCase(status)) return;

            final String key = obj.getString("key");
            // Matched keys stay in the set, so a duplicate reply counts again; keys sent in a
            // finished run are cleared by reset, so late replies find no match.
            if (sentKeys.contains(key)) {
                inviteOkCount++;
                Logger2.info("Sip", "SipProtocolManager", "Sip Message Test Find Key: " + key);
                if (inviteOkCount == 5) {
                    Logger2.info("Sip", "SipProtocolManager", "Sip Message Test OK");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRegisterResult(boolean result) {
        try {
            // Results that arrive after stop or the timeout are ignored, because running is then
            // false.
            if (!running || !result) return;

            registerSuccessCount++;
            Logger2.info("Sip", "SipProtocolManager", "Sip Register Test Success Cnt: " + registerSuccessCount);
            // Reaching five only logs; the fallback check needs just one success.
            if (registerSuccessCount == 5) {
                Logger2.info("Sip", "SipProtocolManager", "Sip Register Test OK");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // stop cancels all three timers without calling checkFallback, so a stopped run never
        // triggers the switch to TCP.
        reset();

        if (null != timeoutTask) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
    }

    /**
     * registerCount and registerSuccessCount are not cleared here; the next start sets them back
     * to zero.
     */
    private void reset() {
        synchronized (lock) {
            listener = null;
            sipManager = null;
            running = false;
            inviteCount = 0;
            inviteOkCount = 0;
            sentKeys.clear();

            Logger2.info("Sip", "SipProtocolManager", "Sip Protocol Test Stopped.");
        }

        if (null != registerTask) {
            registerTask.cancel();
            registerTask = null;
        }
        if (null != registerTimer) {
            registerTimer.cancel();
            registerTimer.purge();
        }

        if (null != inviteTask) {
            inviteTask.cancel();
            inviteTask = null;
        }
        if (null != inviteTimer) {
            inviteTimer.cancel();
            inviteTimer.purge();
        }
    }

    private void sendInviteMessage() {
        if (null == sipManager) return;
        final JSONObject obj = new JSONObject();
        try {
            obj.put("type", "groupChat");
            obj.put("status", "inviteMessage");
            obj.put("callId", "fakeCallId");
            obj.put("roomId", "fakeRoomId");
            obj.put("groupId", "fakeGroupId");
            obj.put("creator", "fakeCreator");
            obj.put("asid", "fakeAsid");

            // The key is a random number in 0..65535 joined to the current time in milliseconds,
            // e.g. 4821 sent at time t gives "4821_t".
            final String key = ((int) (Math.random() * 65536.0)) + "_" + System.currentTimeMillis();
            obj.put("key", key);

            final JSONObject extra = new JSONObject();
            extra.put("type", "video");
            obj.put("extra", extra);

            // The key is recorded before sending, so even an immediate reply finds it.
            sentKeys.add(key);
            Logger2.info("Sip", "SipProtocolManager", "Sip Message Test Set Key: " + key);

            final String message = obj.toString();
            sipManager.sendMessage("sipServer00000000", message, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendRegister() {
        try {
            if (null != sipManager) {
                sipManager.register();
                // The count rises only after register() returns without throwing, so failed
                // attempts do not use up the five and the task keeps trying until the timeout.
                registerCount++;
                Logger2.info("Sip", "SipProtocolManager", "Sip Register Test Cnt: " + registerCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkFallback() {
        try {
            // Both checks must have succeeded at least once; e.g. five successful registers with
            // no returned key still switch to TCP. A null listener means reset has already run.
            if (null != listener && (0 == registerSuccessCount || 0 == inviteOkCount)) {
                Logger2.warn("Sip", "SipProtocolManager", "Sip Protocol Test Failure, Switch To TCP ");
                listener.switchToTcp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class RegisterTask extends TimerTask {
        @Override
        public void run() {
            // A tick that finds the run ended cancels its own timer instead of sending.
            if (!running) {
                if (null != registerTimer) registerTimer.cancel();
                return;
            }

            sendRegister();

            if (registerCount >= 5) {
                if (null != registerTimer) registerTimer.cancel();
            }
        }
    }

    private class InviteTask extends TimerTask {
        @Override
        public void run() {
            if (!running) {
                if (null != inviteTimer) inviteTimer.cancel();
                return;
            }

            sendInviteMessage();

            // inviteCount rises even when sendInviteMessage returned early or failed, so at most
            // five ticks are attempted.
            if (++inviteCount >= 5) {
                if (null != inviteTimer) inviteTimer.cancel();
            }
        }
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            checkFallback();
            // After the verdict, reset stops the register and message timers; the timeout timer
            // runs only once.
            reset();
        }
    }
}
