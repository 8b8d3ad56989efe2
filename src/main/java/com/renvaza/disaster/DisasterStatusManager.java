/*
 * Keeps one registry of disaster listeners keyed by tag and calls each one when notifyListeners
 * runs. Registering under an existing tag replaces the earlier listener, and null or empty tags
 * and null listeners are ignored. The map is a HashMap, so listeners are called in hash order, not
 * registration order.
 */
package com.renvaza.disaster;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DisasterStatusManager {
    private static volatile DisasterStatusManager mInstance;
    private Map<String, DisasterListener> mListeners;

    public static synchronized DisasterStatusManager getInstance() {
        if (mInstance == null) {
            mInstance = new DisasterStatusManager();
        }
        return mInstance;
    }

    private DisasterStatusManager() {
        this.mListeners = new HashMap<>();
    }

    public void registerListener(String tag, DisasterListener listener) {
        if (tag != null && !"".equals(tag) && listener != null) {
            Log.d("DisasterStatusManager", "registerListener : " + tag);
            this.mListeners.put(tag, listener);
        }
    }

    public void notifyListeners() {
        for (String key : this.mListeners.keySet()) {
            this.mListeners.get(key).onDisaster();
        }
    }
}
