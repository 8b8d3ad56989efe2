/*
 * Abstract base for a conference manager that wires event sinks built by subclasses to a signal
 * channel, or to a connectivity broadcast when there is no channel. The constructor keeps the
 * application context, a main-thread Handler and the app id from RtcConfig, then runs initSinks.
 * initSinks asks the subclass for its sinks, stores them by event name in sinkMap, and binds each
 * one with callback.on(). With no channel it instead registers a ConnectivityReceiver that
 * forwards availability to onNetworkChanged. destroy reports state 600 to the channel and then
 * undoes the binding or registration through removeSinks.
 */
package com.renvaza.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.renvaza.core.event.EventEmitter;
import com.renvaza.common.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：视像会议管理类
 */
abstract class BaseRtcManager {
    // Top level application context.
    protected Context appContext;
    private Looper mainLooper;
    private Handler mainHandler;
    // App id.
    protected String appId;
    protected RtcSignalChannel callback;
    // Sink for network status change.
    private EventEmitter.Sink networkChangeSink;
    // Sink for message.
    private EventEmitter.Sink messageSink;
    // Sink for event.
    private EventEmitter.Sink eventSink;
    // Sink map.
    protected Map<String, EventEmitter.Sink> sinkMap;
    protected ConnectivityReceiver connectivityReceiver;
    /**
     * Subclass overrides of the create methods and onSinksReady run inside this constructor,
     * through initSinks. They run before the subclass's own field initializers and constructor
     * body, so they cannot rely on subclass fields. When a channel is passed, state 601 is
     * reported to it only after its sinks are bound.
     */
    public BaseRtcManager(Context appContext, RtcSignalChannel callback) {
        this.appContext = appContext.getApplicationContext();
        this.callback = callback;
        this.mainLooper = appContext.getMainLooper();
        this.mainHandler = new Handler(mainLooper);
        this.appId = RtcConfig.getInstance().getAppId();
        sinkMap = new HashMap<>();
        initSinks();

        if(this.callback != null){
            this.callback.changeCallState(601);
        }
    }

    private void registerReceiver2(){
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.getApplicationContext().registerReceiver(connectivityReceiver, intentFilter);

    }
    /**
     * Android throws IllegalArgumentException when asked to unregister a receiver that is not
     * registered. It is ignored here, so a repeated removeSinks without a channel does not throw.
     */
    private void unregisterReceiver2(){
        if(connectivityReceiver != null){
            try {
                appContext.getApplicationContext().unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    protected abstract EventEmitter.Sink createNetworkChangeSink();

    /**
     * Always queues the task on the main looper taken in the constructor. It never runs inline,
     * even when the caller is already on the main thread.
     */
    protected void postToMain(Runnable task) {
        if (mainHandler != null) {
            mainHandler.post(task);
        }
    }

    /**
     * Bind event sink.
     *
     * @param event Name of event.
     * @param sink  Sink to handle event.
     */
    protected void putSink(String event, EventEmitter.Sink sink) {
        // sinkMap holds one sink per name, so binding a name again replaces the earlier sink.
        sinkMap.put(event, sink);
    }

    /**
     * Callback when network status changes.
     *
     * @param available Network availability.
     */
    protected abstract void onNetworkChanged(boolean available);

    protected abstract EventEmitter.Sink createMessageSink();

    protected abstract EventEmitter.Sink createEventSink();

    protected abstract void onSinksReady();

    /**
     * Init event sinks mapping.
     */
    protected void initSinks() {
        networkChangeSink = createNetworkChangeSink();
        putSink("networkchange", networkChangeSink);
        messageSink = createEventSink();
        putSink("message", messageSink);
        eventSink = createMessageSink();
        putSink("event", eventSink);
        if (callback != null) {
            for (Map.Entry<String, EventEmitter.Sink> entry : sinkMap.entrySet()) {
                callback.on(entry.getKey(), entry.getValue());
            }
        } else {
            registerReceiver2();
        }

        // Runs on both branches, after the sinks are bound or the receiver is registered.
        onSinksReady();
    }

    /**
     * Remove sinks from callback.
     */
    protected void removeSinks() {
        if (callback != null) {
            for (Map.Entry<String, EventEmitter.Sink> entry : sinkMap.entrySet()) {
                callback.off(entry.getKey(), entry.getValue());
            }
        } else {
            unregisterReceiver2();
        }
        // Clearing after unbinding leaves a later call with nothing to pass to off().
        sinkMap.clear();
    }

    /**
     * Destroy manager.
     */
    public void destroy() {
        if(callback != null) {
            callback.changeCallState(600);
        }
        removeSinks();
    }

    /**
     * For receiving network state changed broadcast.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Any connection type other than 0 counts as available. The receiver is registered
                // without a Handler, so this runs on the main thread.
                BaseRtcManager.this.onNetworkChanged(NetworkUtils.getConnectionType(context) != 0);
            }
        }
    }
}
