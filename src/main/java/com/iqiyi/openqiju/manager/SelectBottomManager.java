/*
 * Holds listeners under string keys and passes the user's confirm or cancel of a selection to each
 * of them. A key that is already used replaces the earlier listener, and null or empty keys and
 * null listeners are never stored.
 */
package com.iqiyi.openqiju.manager;

import com.iqiyi.openqiju.listener.SelectBottomListener;

import java.util.HashMap;
import java.util.Map;

public class SelectBottomManager {
    private static SelectBottomManager instance;
    private Map<String, SelectBottomListener> listeners = new HashMap<>();

    public static SelectBottomManager getInstance() {
        if (instance == null) {
            instance = new SelectBottomManager();
            instance.listeners.clear();
        }
        return instance;
    }

    public void addListener(String key, SelectBottomListener l) {
        if (key != null && !"".equals(key) && l != null) {
            listeners.put(key, l);
        }
    }

    public void removeListener(String key) {
        if (key != null && !"".equals(key)) {
            listeners.remove(key);
        }
    }

    /**
     * Each listener is called in HashMap order. A listener that adds or removes listeners here
     * makes the loop throw ConcurrentModificationException.
     */
    public void notifyConfirmSelect() {
        for (String key : listeners.keySet()) {
            listeners.get(key).onConfirmSelect();
        }
    }

    public void notifyCancelSelect() {
        for (String key : listeners.keySet()) {
            listeners.get(key).onCancelSelect();
        }
    }
}
