/*
 * Holds listeners under string keys and tells each of them when an image item's checked state
 * changes. Adding a listener under a key that is already used replaces the earlier listener. Null
 * or empty keys and null listeners are ignored.
 */
package com.iqiyi.openqiju.manager;

import com.iqiyi.openqiju.image2.ImageItem;
import com.iqiyi.openqiju.listener.MultiImageCheckedListener;

import java.util.HashMap;
import java.util.Map;

public class MultiImageCheckedManager {
    private static MultiImageCheckedManager instance;
    private Map<String, MultiImageCheckedListener> listeners = new HashMap<>();

    public static MultiImageCheckedManager getInstance() {
        if (instance == null) {
            instance = new MultiImageCheckedManager();
            instance.listeners.clear();
        }
        return instance;
    }

    public void addListener(String key, MultiImageCheckedListener l) {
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
     * Walks the live HashMap, so a listener that adds or removes listeners inside onCheckChanged
     * makes the iterator throw ConcurrentModificationException; the call order is not the order of
     * adding.
     */
    public void notifyCheckChanged(ImageItem item) {
        for (String key : listeners.keySet()) {
            MultiImageCheckedListener l = listeners.get(key);
            if (l != null) l.onCheckChanged(item);
        }
    }
}
