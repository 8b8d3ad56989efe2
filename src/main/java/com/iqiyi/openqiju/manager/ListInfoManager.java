/*
 * Broadcasts alias changes, each a new alias with the user id it belongs to, to every
 * AliasUpdateListener registered under a string key in a lazily created singleton. setAlias is an
 * alias of notifyUpdate: it does not store the alias anywhere and only informs listeners.
 */
package com.iqiyi.openqiju.manager;

import com.iqiyi.openqiju.listener.AliasUpdateListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 别名更新事件管理器<br/>
 */
public class ListInfoManager {
    
    /**
     * 信息条目更新事件监听器
     */
    private Map<String, AliasUpdateListener> listeners = new HashMap<String, AliasUpdateListener>();
    
    /**
     * 唯一实例
     */
    private static ListInfoManager instance;

    /**
     * 获取实例</br> 
     * @return 实例
     */
    public static ListInfoManager getInstance() {
        
        if (instance == null) {
            instance = new ListInfoManager();
            instance.listeners.clear();
        }
        
        return instance;
    }

    /**
     * 添加监听器</br> 
     * @param key KEY
     * @param listener 监听器
     */
    public void addListener(String key, AliasUpdateListener listener) {
        // Null or empty keys and null listeners are ignored; a repeated key replaces the listener
        // stored under it.
        if (key == null || "".equals(key) || listener == null) {
            return;
        }
        
        listeners.put(key, listener);
    }

    /**
     * 移除监听器</br> 
     * @param key 标识
     */
    public void removeListener(String key) {
        if (key == null || "".equals(key)) {
            return;
        }
        
        listeners.remove(key);
    }
    
    /**
     * 主要业务用户信息更新时通知监听器</br> 
     * @param alias the user's new alias
     * @param uid 用户ID
     */
    public void notifyUpdate(String alias, long uid) {
        
        // Every listener gets the same alias and uid, in the HashMap's unspecified order.
        // Callbacks must not add or remove listeners during this loop.
        for (String key : listeners.keySet()) {
            AliasUpdateListener listener = listeners.get(key);
            if (listener != null) {
                listener.onUpdate(alias, uid);
            }
        }
    }
    

    public void registerListener(String key, AliasUpdateListener listener) { addListener(key, listener); }
    public void unregisterListener(String key) { removeListener(key); }
    public void setAlias(String alias, long uid) { notifyUpdate(alias, uid); }
}
