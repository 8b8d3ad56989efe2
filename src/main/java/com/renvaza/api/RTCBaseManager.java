/*
 * Base for managers that listen on a signal channel and hand work to the main thread. The
 * constructor asks the subclass for three listeners, records them by event name and attaches each
 * one to the channel. destroy detaches them, drops queued UI work, nulls the handler so later
 * runOnUiThread calls do nothing, and sets the SIP status to IDLE. Subclasses also supply
 * foreground and background handling.
 */
package com.renvaza.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvaza.core.event.EventEmitter;
import com.renvaza.sip.SipStatusManager;

import java.util.HashMap;
import java.util.Map;

abstract class RTCBaseManager {
    protected Context context;
    protected RtcSignalChannel channel;
    private Looper mainLooper;
    private Handler mainHandler;
    protected String userId;
    /**
     * Keyed by event name, so a second listener added for the same event replaces the first in the
     * map. Only listeners still in the map are detached by unregisterInternalListeners.
     */
    protected Map<String, EventEmitter.Listener> internalListenerMaps;

    private EventEmitter.Listener networkStatusListener;
    private EventEmitter.Listener messageListener;
    private EventEmitter.Listener eventListener;


    public RTCBaseManager(Context context, RtcSignalChannel client) {
        this.context = context;
        channel = client;
        mainLooper = context.getMainLooper();
        mainHandler = new Handler(mainLooper);
        this.internalListenerMaps = new HashMap<>();
        // Calls the subclass's listener getters before the subclass constructor body has run and
        // before userId below is set. Those getters therefore see uninitialised subclass fields
        // and a null userId.
        registerInternalListeners();
        this.userId = RtcConfig.getInstance().getUid();
    }

    protected void addInternalListener(String event, EventEmitter.Listener listener) {
        this.internalListenerMaps.put(event, listener);
    }

    protected void removeInternalListener(String event) {
        this.internalListenerMaps.remove(event);
    }

    protected void registerInternalListeners() {
        networkStatusListener = getNetworkStatusListener();
        addInternalListener("networkchange", networkStatusListener);

        messageListener = getMessageListener();
        addInternalListener("message", messageListener);

        eventListener = getEventListener();
        addInternalListener("event", eventListener);

        for (Map.Entry<String, EventEmitter.Listener> entry : internalListenerMaps.entrySet()) {
            channel.on(entry.getKey(), entry.getValue());
        }
    }

    protected void unregisterInternalListeners() {
        for (Map.Entry<String, EventEmitter.Listener> entry : internalListenerMaps.entrySet()) {
            channel.off(entry.getKey(), entry.getValue());
        }

        // Clearing the map means a second call detaches nothing from the channel.
        internalListenerMaps.clear();
    }

    /**
     * Posts to the main looper's queue, so the runnable always runs later, even when called from
     * the main thread. A manager destroyed meanwhile drops it.
     */
    protected void runOnUiThread(final Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mainHandler != null) {
                        runnable.run();
                    }
                }
            });
        }
    }

    public void destroy() {
        unregisterInternalListeners();
        // UI work still queued, or posted by another thread while this runs, would find it destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;
        // Runs after the listeners are detached and queued UI work is dropped, leaving the SIP
        // status IDLE whatever state the call was in.
        SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.IDLE);
    }

    protected abstract EventEmitter.Listener getNetworkStatusListener();

    protected abstract EventEmitter.Listener getMessageListener();

    protected abstract EventEmitter.Listener getEventListener();

    public abstract void enterForeground();

    public abstract void enterBackground();
}
