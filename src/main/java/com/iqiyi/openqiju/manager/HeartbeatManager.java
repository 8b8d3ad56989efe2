/*
 * Sends a heartbeat for the current session every 30 minutes while a user is signed in. start
 * stores the session id and replaces any running Timer with a fresh one. That timer runs a single
 * HeartbeatTask, and stop cancels both the task and the timer. Each tick reads the user from
 * QijuApp at that moment, and the server's reply and errors are both dropped.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;

import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.utils.UIUtils;
import com.iqiyi.openqiju.model.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatManager {
    private static final HeartbeatManager INSTANCE = new HeartbeatManager();
    private String sessionId;

    private Timer timer;
    private HeartbeatTask heartbeatTask;

    public static HeartbeatManager getInstance() {
        return INSTANCE;
    }

    private HeartbeatManager() {

    }

    /**
     * Calling start again, even with the same id, restarts the wait from zero instead of keeping
     * the old schedule; 30 * 60 * 1000 = 1,800,000 ms.
     */
    public void start(String sessionId) {
        this.sessionId = sessionId;
        if (timer != null) {
            timer.cancel();  //终止此计时器，丢弃所有当前已安排的任务。
            timer.purge();   //从计时器的任务队列中移除所有已取消的任务。
        }
        timer = new Timer();
        heartbeatTask = new HeartbeatTask();
        timer.schedule(heartbeatTask, 30 * 60 * 1000, 30 * 60 * 1000);
        // run time: after 30min, period: every 30min
    }

    public void stop() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }


    /**
     * Runs on the Timer's own thread and reads sessionId as last written by start.
     */
    private class HeartbeatTask extends TimerTask {

        @Override
        public void run() {
            sendHeartbeat();
        }
    }

    private void sendHeartbeat() {
        UserInfo user = QijuApp.getUserInfo();
        // With no signed-in user this tick is skipped, but the timer keeps running and the next
        // tick checks again.
        if (user != null) {
            ContactApi.sendHeartbeat(QijuApp.getAppContext(),
                    user.getUserId(),
                    user.getAuthCookie(),
                    sessionId,
                    new UIUtils.UIResponseCallback2() {
                        @Override
                        public void uiCallback(Context context, Object response) {
                            handleHeartbeatResult(context, (Void) response);
                        }

                        public void handleHeartbeatResult(Context context, Void ignored) {
                        }

                        @Override
                        public void uiCallbackError(Context context, String errCode, String errMsg) {
                        }
                    });
        }
    }
}
