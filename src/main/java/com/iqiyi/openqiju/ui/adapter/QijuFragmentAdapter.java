/*
 * Serves a fixed list of fragments to a ViewPager by position, one page per list element.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a given list of fragments.
 */
public class QijuFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Held by reference, not copied, so adding to or removing from the list later changes the page
     * count the pager sees.
     */
    private final List<Fragment> mFragments;

    public QijuFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
