/*
 * Tracks which contacts are checked or invited in contact lists and broadcasts each change to
 * every listener registered under a string key. Each notify method first updates the shared
 * UserInfoManager singleton and then loops over the listeners. notifyClearAllSelect is the
 * exception: it tells listeners first and only afterwards resets the UserInfoManager flags and
 * list. Registering under a key that is already present replaces the old listener.
 */
package com.iqiyi.openqiju.manager;

import com.iqiyi.openqiju.listener.ListInfoStatusListener;
import com.iqiyi.openqiju.model.Contact;

import java.util.HashMap;
import java.util.Map;

/**
 * 列表中用户勾选管理类</br>
 *
 */
public class AttendeeManager {

    /**
     * 选择,去会议状态监听器
     */
    private Map<String, ListInfoStatusListener> listeners = new HashMap<String, ListInfoStatusListener>();

    /**
     * 唯一实例
     */
    private static AttendeeManager instance;

    /**
     * 获取实例</br>
     *
     * @return 实例
     */
    public static AttendeeManager getInstance() {

        if (instance == null) {
            instance = new AttendeeManager();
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
    public void addListener(String key, ListInfoStatusListener listener) {
        // Null or empty keys and null listeners are ignored, so the map never holds a null value
        // and the notify loops can call get without a check.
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
     * 当用户被勾选时选中状态发生变化</br>
     *
     * @param contact 主要业务用户
     */
    public void notifySelect(Contact contact) {

        // The contact is added to the shared list before any listener runs, so a listener reading
        // UserInfoManager already sees it.
        UserInfoManager.getInstance().addUserToList(contact);

        // Iteration follows HashMap order, which is unspecified. Listeners must not add or remove
        // keys from inside a callback, because the loop walks the live key set.
        for (String key : listeners.keySet()) {

            listeners.get(key).onSelect(contact);
        }
    }

    /**
     * 当用户被取消勾选时选中状态发生变化</br>
     *
     * @param contact 主要业务用户
     */
    public void notifyUnSelect(Contact contact) {

        UserInfoManager.getInstance().containsUser(contact);

        for (String key : listeners.keySet()) {

            listeners.get(key).onUnSelect(contact);
        }
    }

    /**
     * 清除所有勾选状态</br>
     */
    public void notifyClearAllSelect() {

        for (String key : listeners.keySet()) {

            listeners.get(key).onClearAllSelect();
        }

        // 积攒的参会人员列表信息清除
        UserInfoManager.getInstance().resetCompanyUserFlags();
        UserInfoManager.getInstance().resetContactGroupFlags();
        UserInfoManager.getInstance().clearUserList();
    }

    /**
     * 邀请的用户进入房间</br>
     *
     * @param contact 主要业务用户
     */
    public void notifyInvited(Contact contact) {
        // A null contact returns before UserInfoManager or any listener is touched.
        if (contact == null) {
            return;
        }

        UserInfoManager.getInstance().updateOrAddUser(contact);

        for (String key : listeners.keySet()) {

            listeners.get(key).onInvited(contact);
        }
    }

    /**
     * 邀请的用户离开房间</br>
     *
     * @param contact 主要业务用户
     */
    public void notifyUnInvited(Contact contact) {
        if (contact == null) {
            return;
        }

        UserInfoManager.getInstance().removeUser(contact);

        for (String key : listeners.keySet()) {
            listeners.get(key).onUnInvited(contact);
        }
    }

    /**
     * These are alternate entry points: the three add methods route to notifySelect, the two
     * remove methods to notifyUnSelect, and both clear methods to notifyClearAllSelect.
     */
    public void registerListener(String key, ListInfoStatusListener listener) { addListener(key, listener); }
    public void unregisterListener(String key) { removeListener(key); }
    public void addAttendee(Contact contact) { notifySelect(contact); }
    public void addContact(Contact contact) { notifySelect(contact); }
    public void addSelected(Contact contact) { notifySelect(contact); }
    public void removeAttendee(Contact contact) { notifyUnSelect(contact); }
    public void removeContact(Contact contact) { notifyUnSelect(contact); }
    public void clear() { notifyClearAllSelect(); }
    public void clearSelected() { notifyClearAllSelect(); }
}
