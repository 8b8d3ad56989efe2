/*
 * Supplies the main two-page pager, with the initiate-room page at position 0 and the join-room
 * page at position 1. Each page is created lazily, marked as retained and cached, so repeated
 * calls for a position return one instance.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.iqiyi.openqiju.ui.fragment.InitiateRoomFragment;
import com.iqiyi.openqiju.ui.fragment.JoinRoomFragment;

public class MainAdapter extends FragmentStatePagerAdapter {

    private InitiateRoomFragment mInitiateRoomFragment;
    private JoinRoomFragment mJoinRoomFragment;

    public MainAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        switch (i) {
            case 0:
                if (mInitiateRoomFragment == null) {
                    mInitiateRoomFragment = new InitiateRoomFragment();
                    // A retained fragment instance is kept by the framework across recreation of
                    // its host activity rather than being rebuilt.
                    mInitiateRoomFragment.setRetainInstance(true);
                }

                fragment = mInitiateRoomFragment;
                break;
            case 1:
                if (mJoinRoomFragment == null) {
                    mJoinRoomFragment = new JoinRoomFragment();
                    mJoinRoomFragment.setRetainInstance(true);
                }

                fragment = mJoinRoomFragment;
                break;
            // Positions outside 0 to 1 return null; the pager only asks for positions below
            // getCount, which is 2.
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
        // With null here, no page state is saved for the pager to restore.
        return null;
    }

}
