/*
 * Holds listeners under string keys and tells each of them when the peer hangs up. A key that is
 * already used replaces the earlier listener.
 */
package com.iqiyi.openqiju.manager;

import com.iqiyi.openqiju.listener.PeerCallStatusListener;

import java.util.HashMap;
import java.util.Map;

public class PeerCallStatusManager {
    private static volatile PeerCallStatusManager instance;
    private Map<String, PeerCallStatusListener> listeners = new HashMap<>();

    public static PeerCallStatusManager getInstance() {
        if (instance == null) {
            instance = new PeerCallStatusManager();
        }
        return instance;
    }

    public void addListener(String key, PeerCallStatusListener l) {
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
     * Removes every listener at once, whatever its key.
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Every stored value is called directly; addListener never stores null, so each entry holds a
     * listener. Listeners must not change the map from inside this callback.
     */
    public void notifyPeerCallHungup() {
        for (String key : listeners.keySet()) {
            PeerCallStatusListener l = listeners.get(key);
            l.onPeerCallHungup();
        }
    }
}
