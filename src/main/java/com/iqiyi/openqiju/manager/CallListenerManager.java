/*
 * Relays call-history events to every HistoryCallListListener registered under a string key in a
 * lazily created singleton. notifyCallComplete passes a finished CallRecord, and notifyDelete
 * passes the deleted record's string. register, unregister and removeCallRecord are aliases that
 * route to addListener, removeListener and notifyDelete.
 */
package com.iqiyi.openqiju.manager;

import com.iqiyi.openqiju.listener.HistoryCallListListener;
import com.iqiyi.openqiju.model.CallRecord;

import java.util.HashMap;
import java.util.Map;

public class CallListenerManager {

    /**
     * 拨出事件监听器
     */
    private Map<String, HistoryCallListListener> listeners = new HashMap<String, HistoryCallListListener>();

    /**
     * 唯一实例
     */
    private static CallListenerManager instance;

    /**
     * 获取实例</br>
     *
     * @return 实例
     */
    public static CallListenerManager getInstance() {

        if (instance == null) {
            instance = new CallListenerManager();
            instance.listeners.clear();
        }

        return instance;
    }

    /**
     * 添加监听器</br>
     *
     * @param key      KEY
     * @param listener 监听器
     */
    public void addListener(String key, HistoryCallListListener listener) {
        // Null or empty keys and null listeners are ignored. Reusing a key replaces the listener
        // stored under it, so one key holds one listener.
        if (key == null || "".equals(key) || listener == null) {
            return;
        }

        listeners.put(key, listener);
    }

    /**
     * 移除监听器</br>
     *
     * @param key 标识
     */
    public void removeListener(String key) {
        if (key == null || "".equals(key)) {
            return;
        }

        listeners.remove(key);
    }

    /**
     * 通话完成时通知监听器</br>
     *
     * @param record 拨出的电话
     */
    public void notifyCallComplete(CallRecord record) {

        // The loop walks the HashMap key set in unspecified order, so listeners cannot rely on
        // being called in registration order. They also must not register or remove listeners from
        // inside onCallComplete.
        for (String key : listeners.keySet()) {
            HistoryCallListListener listener = listeners.get(key);
            if (listener != null) {
                listener.onCallComplete(record);
            }
        }
    }

    /**
     * 删除记录时通知监听器</br>
     *
     * @param record 被删除的记录
     */
    public void notifyDelete(String record) {

        for (String key : listeners.keySet()) {
            HistoryCallListListener listener = listeners.get(key);
            if (listener != null) {
                listener.onDelete(record);
            }
        }
    }


    public void register(String key, HistoryCallListListener listener) { addListener(key, listener); }
    public void unregister(String key) { removeListener(key); }
    public void removeCallRecord(String record) { notifyDelete(record); }
}
