/*
 * Callbacks for selecting and inviting Contact subtypes in a list: per-item select, unselect,
 * invite and uninvite, clearing every selection, and a status change for the whole list.
 */
package com.iqiyi.openqiju.listener;

import com.iqiyi.openqiju.model.Contact;

import java.util.List;

public interface ListInfoStatusListener<T extends  Contact> {
    public void onSelect(T friend);
    public void onUnSelect(T friend);
    public void onInvited(T friend);
    public void onUnInvited(T friend);
    public void onClearAllSelect();
    public void onStatusChange(List<T> frienList);
}
