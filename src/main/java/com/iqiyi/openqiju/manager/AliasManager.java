/*
 * Holds at most one ContactStatusListener in a lazily created singleton and forwards
 * contact-status sync events (sync finished, no permission, refreshing on or off) to it.
 * setListener or registerListener replaces any earlier listener. Each notify method does nothing
 * while no listener is set, so events fired before registration or after clearListener are
 * dropped.
 */
package com.iqiyi.openqiju.manager;

import com.iqiyi.openqiju.listener.ContactStatusListener;

public class AliasManager {
    
    /**
     * 联系人状态监听器
     */
    private ContactStatusListener listener = null;
    
    /**
     * 唯一实例
     */
    private static AliasManager instance;

    /**
     * 获取实例</br> 
     * @return 实例
     */
    public static AliasManager getInstance() {
        if (instance == null) {
            instance = new AliasManager();
        }
        return instance;
    }

    /**
     * 设置监听器</br> 
     * @param listener 监听器
     */
    public void setListener(ContactStatusListener listener) {
        this.listener = listener;
    }

    /**
     * 清除监听器</br> 
     */
    public void clearListener() {
        this.listener = null;
    }
    
    /**
     * 联系人状态已同步完毕</br> 
     */
    public void notifyContactStatusSynced() {
        if(listener != null) {
            listener.onContactStatusSynced();
        }
    }
    
    /**
     * 无同步权限</br> 
     */
    public void notifyNoPermission() {
        if(listener != null) {
            listener.onNoPermission();
        }
    }
    
    /**
     * 正在同步中</br> 
     */
    public void notifyRefreshing(boolean refreshing) {
        if(listener != null) {
            listener.onRefreshing(refreshing);
        }
    }
    
    

    /**
     * These are aliases of setListener and clearListener; unregisterListener clears whatever
     * listener is set, not only the one that registered it.
     */
    public void registerListener(ContactStatusListener listener) { setListener(listener); }
    public void unregisterListener() { clearListener(); }
}
