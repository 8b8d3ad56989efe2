/*
 * Callbacks for contact status sync: refresh state toggling, completion, and a missing permission.
 */
package com.iqiyi.openqiju.listener;

public interface ContactStatusListener {
    public void onRefreshing(boolean refreshing);
    public void onContactStatusSynced();
    public void onNoPermission();
}
