/*
 * Pager adapter with two pages: page 0 is the scheduled-conference fragment and page 1 the
 * instant-conference fragment. Each fragment is created lazily, cached in a field and set to
 * retain its instance. Both share one arguments Bundle that carries the BookedMeeting under the
 * key "MeetingInfo".
 */
package com.iqiyi.openqiju.ui.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.ui.fragment.InstantConferenceFragment;
import com.iqiyi.openqiju.ui.fragment.ScheduledConferenceFragment;

/**
 * 创建会议FragmentPagerAdapter
 */
public class CreateMeetingAdapter extends FragmentPagerAdapter {
    private InstantConferenceFragment mInstantConferenceFragment;
    private ScheduledConferenceFragment mScheduledConferenceFragment;
    /**
     * One Bundle is shared as the arguments of both fragments.
     */
    private Bundle mBundle;
    private BookedMeeting mMeetingInfo; //约会议信息

    public CreateMeetingAdapter(FragmentManager fm, BookedMeeting meetingInfo) {
        super(fm);
        mMeetingInfo = meetingInfo;
        mBundle = new Bundle();
        // A null meetingInfo is stored as a null value, since Bundle accepts nulls.
        mBundle.putParcelable("MeetingInfo", mMeetingInfo);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: //新建约会议界面
                // The cached field ensures each page's fragment is built at most once per adapter,
                // even if getItem is called again.
                if (mScheduledConferenceFragment == null) {
                    mScheduledConferenceFragment = new ScheduledConferenceFragment();
                    mScheduledConferenceFragment.setRetainInstance(true);
                    mScheduledConferenceFragment.setArguments(mBundle);
                }
                return mScheduledConferenceFragment;
            case 1: //新建即时会议界面
                if (mInstantConferenceFragment == null) {
                    mInstantConferenceFragment = new InstantConferenceFragment();
                    mInstantConferenceFragment.setRetainInstance(true);
                    mInstantConferenceFragment.setArguments(mBundle);
                }
                return mInstantConferenceFragment;
            // Positions outside 0–1 return null, and getCount keeps the pager within those two.
            default:
                break;
        }
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Returning null means this adapter contributes no saved state of its own to the pager.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
