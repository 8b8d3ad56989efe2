/*
 * Supplies a two-page pager with a room list at position 0 and a contact list at position 1. Each
 * page fragment is built on the first request for its position and cached in a field, so later
 * calls return the same instance.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.iqiyi.openqiju.ui.fragment.ContactListFragment;
import com.iqiyi.openqiju.ui.fragment.RoomListFragment;

public class InitiateRoomAdapter extends FragmentStatePagerAdapter {

    private RoomListFragment mRoomListFragment;
    private ContactListFragment mContactListFragment;

    public InitiateRoomAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        // Any position other than 0 or 1 leaves fragment null, and getCount keeps the pager's
        // requests within 0 to 1.
        switch (i) {
            case 0:
                if (mRoomListFragment == null) {
                    mRoomListFragment = new RoomListFragment();
                    mRoomListFragment.setRetainInstance(true);
                }

                fragment = mRoomListFragment;
                break;
            case 1:
                if (mContactListFragment == null) {
                    mContactListFragment = new ContactListFragment();
                    mContactListFragment.setRetainInstance(true);
                }

                fragment = mContactListFragment;
                break;
            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the adapter saves no per-page fragment state, so none is handed
        // back for restoring later.
        return null;
    }

}
