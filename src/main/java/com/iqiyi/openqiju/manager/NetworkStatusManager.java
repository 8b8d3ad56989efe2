/*
 * Holds listeners under string keys and passes each network connectivity change to all of them. A
 * listener added under a key that is already used replaces the earlier one, and null or empty keys
 * and null listeners are ignored.
 */
package com.iqiyi.openqiju.manager;

import com.iqiyi.openqiju.listener.NetworkStatusListener;

import java.util.HashMap;
import java.util.Map;

public class NetworkStatusManager {
    private static NetworkStatusManager instance;
    private Map<String, NetworkStatusListener> listeners = new HashMap<>();

    public static NetworkStatusManager getInstance() {
        if (instance == null) {
            instance = new NetworkStatusManager();
            instance.listeners.clear();
        }
        return instance;
    }

    public void addListener(String key, NetworkStatusListener l) {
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
     * The calls follow HashMap order, and listeners must not register or unregister during this
     * loop.
     */
    public void notifyNetworkStatusChanged(boolean connected) {
        for (String key : listeners.keySet()) {
            NetworkStatusListener l = listeners.get(key);
            if (l != null) l.onNetworkStatusChanged(connected);
        }
    }
}
