/*
 * Shows a bottom-anchored dialog that holds a ViewPager of fragments supplied by the caller, with
 * a row of RadioButton tabs and a sliding indicator view. Call setTabViews before the view is
 * created, because the tabs are built only once, in onCreateView. setFragments can come before or
 * after, because initViewPager runs from both setFragments and onActivityCreated and acts once
 * both the list and the pager exist. Checking a tab moves the pager, selecting a page re-checks
 * its tab, and scrolling slides the indicator. Each ShareMeetingOrLiveFragment page gets this
 * dialog as its listener, so a share action on that page dismisses the dialog.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.adapter.QijuFragmentAdapter;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.List;

public class ShareMeetingAndLiveDialogFragment extends DialogFragment implements ViewPager.OnPageChangeListener, ShareMeetingOrLiveFragment.ShareListener {
    /**
     * Values for the "usage" argument, which ShareMeetingOrLiveFragment tests as bits: 1 for a
     * meeting and 2 for a live.
     */
    public static final int USAGE_SHARE_MEETING = 1;
    public static final int USAGE_SHARE_LIVE = 2;
    private List<Fragment> mFragments;
    private RadioGroup mRgTag;
    private ViewPager mViewPager;
    private QijuFragmentAdapter mAdapter;
    private String[] mTabViews;
    private int[] mTabViewIDs;
    private View mTagInditator;
    /**
     * These hold color-state-list resource IDs, not color values, and are resolved through
     * getColorStateList each time a tab is recolored.
     */
    private int mTabColorChecked = R.color.qiju_text_grey;
    private int mTabColorUnChecked = R.color.qiju_light_grey;
    private int mCurrentPosition = 0;
    /**
     * Extra offset added to the indicator's left margin while scrolling; it is set only when there
     * are exactly two tabs and stays 0 otherwise.
     */
    private int tabMarginLeft = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.share_meeting_and_live_dialog_fragment, container, false);
        mRgTag = (RadioGroup) v.findViewById(R.id.rg_tag);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mTagInditator = v.findViewById(R.id.v_tag_indicator);

        // Builds the tabs from mTabViews and returns early if setTabViews has not been called yet,
        // which leaves the row empty.
        initTabViews();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers the case where setFragments ran before the view existed; if the adapter is
        // already built, the guard makes this a no-op.
        initViewPager();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the dialog or its window is null, the NullPointerException is caught and ignored, and
        // the window keeps its default size and position.
        try {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            Point point = UIUtils.getScreenSize(getContext());
            params.width = point.x;
            // The width is the full screen; the height is 228dp on API 23 and above and 280dp
            // below that.
            if (Build.VERSION.SDK_INT > 22) {
                params.height = UIUtils.dip2px(getContext(), 228);
            } else {
                params.height = UIUtils.dip2px(getContext(), 280);
            }
            // With a transparent window background, only the inflated layout is drawn inside the
            // bottom sheet area.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM);
        } catch (NullPointerException e) {
        }
    }

    /**
     * The list must be non-null, or the loop throws. Listeners are attached before the adapter
     * exists, so every share page can dismiss this dialog.
     */
    public void setFragments(List<Fragment> fragments) {
        mFragments = fragments;
        for (Fragment fragment : mFragments) {
            if (fragment instanceof ShareMeetingOrLiveFragment) {
                ((ShareMeetingOrLiveFragment) fragment).setClickListener(this);
            }
        }
        initViewPager();
    }

    private void initViewPager() {
        // Because mAdapter stays set once built, the pager is wired only once per dialog instance,
        // and a later setFragments call does not rebuild it.
        if (mFragments == null || mAdapter != null || mViewPager == null) {
            return;
        }

        mAdapter = new QijuFragmentAdapter(getChildFragmentManager(), mFragments);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(0);
        // Routes the pager's scroll and selection events to onPageScrolled and onPageSelected
        // below.
        mViewPager.setOnPageChangeListener(this);
    }

    public void setTabViews(String[] tabViews, int[] tabViewIDs){
        mTabViews = tabViews;
        mTabViewIDs = tabViewIDs;
    }

    /**
     * Assumes mRgTag has one RadioButton child per ID in mTabViewIDs. Checking a button can fire
     * the group listener, which sends the same index back here and to setCurrentItem.
     */
    public void switchTab(int position){
        mCurrentPosition = position;
        for(int i = 0; i < mTabViewIDs.length; i++){
            RadioButton rb = (RadioButton) mRgTag.getChildAt(i);
            rb.setChecked(i == position);
            if(i == position){
                rb.setTextColor(getResources().getColorStateList(mTabColorChecked));
            }else{
                rb.setTextColor(getResources().getColorStateList(mTabColorUnChecked));
            }
        }
    }

    private void initTabViews() {
        if (mTabViews == null || mTabViews.length == 0) {
            return;
        }

        // The indicator is 96dp wide and centered within the left half of the screen. For example,
        // if 96dp is 288px on a 1080px-wide screen, the margin is (540 - 288) / 2 = 126.
        RelativeLayout.LayoutParams checkedBGParams = (RelativeLayout.LayoutParams) mTagInditator.getLayoutParams();
        checkedBGParams.width = UIUtils.dip2px(getContext(), 96);
        checkedBGParams.leftMargin = (UIUtils.getScreenWidth(getContext()) / 2 - checkedBGParams.width) / 2;
        // Only with two tabs is this centering margin kept for scrolling, so the indicator stays
        // centered in whichever half is selected.
        if (mTabViews.length == 2) {
            tabMarginLeft = checkedBGParams.leftMargin;
        }
        mTagInditator.setLayoutParams(checkedBGParams);
        // The loop runs over mTabViewIDs but reads text from mTabViews, so both arrays must be the
        // same length. Each view ID comes from mTabViewIDs so that a checked ID can be mapped back
        // to its index.
        for (int i = 0; i < mTabViewIDs.length; i++) {
            RadioButton tabView = new RadioButton(getActivity());
            tabView.setId(mTabViewIDs[i]);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Equal weights split the row evenly among the tabs, matching the per-tab width used
            // in onPageScrolled.
            params.weight = 1f;
            tabView.setLayoutParams(params);
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // The transparent button drawable hides the radio circle, so only the text shows.
            tabView.setButtonDrawable(getResources().getDrawable(android.R.color.transparent));
            tabView.setText(mTabViews[i]);
            tabView.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
            tabView.setChecked(i == 0);
            if (i == 0) {
                tabView.setTextColor(getResources().getColorStateList(mTabColorChecked));
            } else {
                tabView.setTextColor(getResources().getColorStateList(mTabColorUnChecked));
            }
            mRgTag.addView(tabView);
        }

        // With a single tab, there is nothing to indicate, so the indicator is hidden.
        if(mTabViews.length == 1){
            mTagInditator.setVisibility(View.GONE);
        }

        mRgTag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Maps the checked view ID back to its tab index and moves the pager there.
                for (int i = 0; i < mTabViewIDs.length; i++) {
                    if (mTabViewIDs[i] == checkedId) {
                        switchTab(i);
                        mViewPager.setCurrentItem(i);
                    }
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The left margin is the tab width times position, plus the pixel offset divided by the
        // tab count, plus tabMarginLeft. For example, with two tabs on a 1080px screen, position 0
        // and an offset of 540 give 0 + 270 + 126 = 396.
        RelativeLayout.LayoutParams checkedBGParams = (RelativeLayout.LayoutParams) mTagInditator.getLayoutParams();
        final int WIDTH = UIUtils.getScreenWidth(getActivity());
        // Clamps the offset to the screen width, so the indicator moves at most one tab width per
        // page.
        if (positionOffsetPixels > WIDTH) {
            positionOffsetPixels = WIDTH;
        }

        checkedBGParams.leftMargin = (WIDTH / mTabViewIDs.length) * position + positionOffsetPixels / mTabViewIDs.length + tabMarginLeft;
        checkedBGParams.rightMargin = 0;

        mTagInditator.setLayoutParams(checkedBGParams);
    }

    @Override
    public void onPageSelected(int position) {
        switchTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Called by a share page after any share action, and closes the dialog.
     */
    @Override
    public void onClick() {
        dismiss();
    }
}
