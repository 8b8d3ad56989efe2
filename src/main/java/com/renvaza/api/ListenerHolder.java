/*
 * Process-wide holder for a single login ErrorListener. getInstance creates the one instance
 * lazily under the class lock. setListener replaces the listener, clearListener drops it, and
 * getListener returns it, possibly null.
 */
package com.renvaza.api;

public class ListenerHolder {
    public interface ErrorListener {
        void onRtcLoginFailure(String errcode, String msg);
        void onRtcLoginSuccess();
    }

    private ErrorListener listener = null;

    private static volatile ListenerHolder instance = null;

    private ListenerHolder() {
        listener = null;
    }

    public synchronized static ListenerHolder getInstance() {
        if (instance == null) {
            instance = new ListenerHolder();
        }
        return instance;
    }

    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    public ErrorListener getListener() {
        return listener;
    }
}
