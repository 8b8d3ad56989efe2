package com.renvaza.call;

import com.renvaza.api.ListenerHolder;
import com.renvaza.core.log.Logger2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the live call managers of the SDK. The signal channel tells it when the network is
 * lost (reconnect), when the user logs out or closes the channel (stopCalls), and how SIP
 * registration ended, which it reports to the application's ListenerHolder listener.
 */
public class CallManager {
    /** A live call that the registry can reconnect or stop. */
    public interface ManagedCall {
        void reconnect();

        void stop();
    }

    private static volatile CallManager instance;
    /**
     * Copy-on-write lets reconnect and stopCalls loop over a snapshot while calls are added or
     * removed, without ConcurrentModificationException.
     */
    private final List<ManagedCall> calls = new CopyOnWriteArrayList<ManagedCall>();

    private CallManager() {
    }

    /**
     * Synchronized, so only one instance is created even when first called from several threads.
     */
    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public void addCall(ManagedCall call) {
        calls.add(call);
    }

    public void removeCall(ManagedCall call) {
        calls.remove(call);
    }

    public void reconnect() {
        for (ManagedCall call : calls) {
            call.reconnect();
        }
    }

    /**
     * If a call's stop throws, the loop ends and the list is not cleared.
     */
    public void stopCalls() {
        for (ManagedCall call : calls) {
            call.stop();
        }
        // Calls added while the loop ran are cleared here without being stopped.
        calls.clear();
    }

    /**
     * A refused registration (403, the credentials are no longer accepted) is reported as "201",
     * the code on which the application signs the user off; any other failure as "202".
     */
    public void onRegisterResult(boolean success, boolean forbidden) {
        ListenerHolder.ErrorListener listener = ListenerHolder.getInstance().getListener();
        Logger2.debug("Sip", "CallManager", "register result: success=" + success + ", forbidden=" + forbidden);
        // With no listener registered, the result is only logged.
        if (listener == null) {
            return;
        }
        if (success) {
            listener.onRtcLoginSuccess();
        } else if (forbidden) {
            listener.onRtcLoginFailure("201", "sip register forbidden");
        } else {
            listener.onRtcLoginFailure("202", "sip register failure");
        }
    }
}
