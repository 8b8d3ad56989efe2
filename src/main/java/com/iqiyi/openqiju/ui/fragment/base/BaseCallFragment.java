/*
 * Builds a tabbed host screen. It has a top bar with a search entry, a scan button and a back
 * button, a RadioGroup of tabs, a background that slides under the checked tab, and a ViewPager
 * over the supplied fragments. Call setTabViews and setActionbarVisable, and set any arguments,
 * before onCreateView, because the tabs and the top bar's visibility are applied only there.
 * setFragments may come before or after, because initViewPager acts once the fragment list and the
 * pager both exist and the pager has no adapter. Checking a tab moves the pager, and selecting or
 * scrolling a page updates the tabs and the sliding background.
 */
package com.iqiyi.openqiju.ui.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.activity.CaptureActivity;
import com.iqiyi.openqiju.ui.activity.SearchActivity;
import com.iqiyi.openqiju.ui.adapter.QijuFragmentAdapter;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseCallFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = "BaseCallFragment";
    /**
     * Passed to SearchActivity as "searchActionbarType" when the search bar is tapped.
     */
    private int mSearchType = 1;
    private List<Fragment> mFragments;
    QijuFragmentAdapter mMainAdapter;
    private RadioGroup mRgTag;
    private ViewPager mViewPager;
    private String[] mTabViews;
    private int[] mTabViewIDs;
    /**
     * Comes from the "selectMemberActivityType" argument, defaulting to 201, and is forwarded
     * unchanged to SearchActivity.
     */
    private int mSelectMemberFromType = 201;
    /**
     * Read only in initViews, so it must be set before the view is created to hide the top bar.
     */
    private boolean bActionbarVisable = true;
    private RelativeLayout mRlTopBarBg;
    private RelativeLayout mRlTitleBar;
    private TextView mSearchBar;
    private TextView mTextScan;

    private int mTabColorChecked = R.color.qiju_color_3aca77;
    private int mTabColorUnChecked = R.color.qiju_text_rb_unchecked;
    /**
     * Holds one color-state-list resource ID per tab for the unchecked state, read by tab index in
     * initTabViews and switchTab.
     */
    private ArrayList<Integer> mTabColorUnCheckedList = new ArrayList<>();
    private View mRlCheckedBg;
    private int mCurrentPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frag_base_call, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViewPager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setSearchType(int searchType) {
        mSearchType = searchType;
    }

    public void setTabViews(String[] tabViews, int[] tabViewIDs) {
        mTabViews = tabViews;
        mTabViewIDs = tabViewIDs;
    }

    public void setFragments(List<Fragment> fragments) {
        mFragments = fragments;
        initViewPager();
    }

    public void clearTabUnCheckedColors() {
        mTabColorUnCheckedList.clear();
    }

    public void addTabUnCheckedColor(int color) {
        mTabColorUnCheckedList.add(color);
    }

    /**
     * Returns the live list rather than a copy, so the caller's changes affect later calls to
     * switchTab.
     */
    public ArrayList<Integer> getTabUnCheckedColors() {
        return mTabColorUnCheckedList;
    }

    public void setActionbarVisable(boolean bActionbarVisable) {
        this.bActionbarVisable = bActionbarVisable;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Resets the list to one default entry per tab ID, so get(i) is valid for every tab; any
     * colors added before view creation are dropped.
     */
    private void initTabUnCheckedColors() {
        clearTabUnCheckedColors();
        for (int i = 0; i < mTabViewIDs.length; i++) {
            mTabColorUnCheckedList.add(mTabColorUnChecked);
        }
    }

    private void initViews(View v) {
        if (getArguments() != null) {
            // Without arguments, the default of 201 stays in place.
            mSelectMemberFromType = getArguments().getInt("selectMemberActivityType", 201);
        }
        mRlTopBarBg = (RelativeLayout) v.findViewById(R.id.rl_top);
        mRlTitleBar = (RelativeLayout) v.findViewById(R.id.actionbar);
        mSearchBar = (TextView) v.findViewById(R.id.et_room_id);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mRgTag = (RadioGroup) v.findViewById(R.id.rg_tag);
        mRlCheckedBg = v.findViewById(R.id.v_checked_bg);
        mTextScan = (TextView) v.findViewById(R.id.tv_scan);
        mSearchBar.setOnClickListener(this);
        mTextScan.setOnClickListener(this);

        TextView backTextView = (TextView) v.findViewById(R.id.tv_back);
        backTextView.setOnClickListener(this);

        // When hidden, the whole top bar (search, scan and back) is gone, not just the title.
        if (!bActionbarVisable) {
            mRlTopBarBg.setVisibility(View.GONE);
        }

        initTabViews();
    }

    private void initTabViews() {
        if (mTabViews == null || mTabViews.length == 0) {
            return;
        }

        initTabUnCheckedColors();

        RelativeLayout.LayoutParams checkedBGParams = (RelativeLayout.LayoutParams) mRlCheckedBg.getLayoutParams();
        // The sliding background is one tab wide; for example, 1080px across 3 tabs gives 360px.
        checkedBGParams.width = UIUtils.getScreenWidth(getActivity()) / mTabViews.length;
        mRlCheckedBg.setLayoutParams(checkedBGParams);
        // Both arrays must have the same length; IDs from mTabViewIDs let the checked-change
        // listener find the index.
        for (int i = 0; i < mTabViewIDs.length; i++) {
            RadioButton tabView = new RadioButton(getActivity());
            tabView.setId(mTabViewIDs[i]);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1f;
            tabView.setLayoutParams(params);
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tabView.setButtonDrawable(getResources().getDrawable(android.R.color.transparent));
            tabView.setText(mTabViews[i]);
            tabView.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
            tabView.setChecked(i == 0);
            if (i == 0) {
                tabView.setTextColor(getResources().getColorStateList(mTabColorChecked));
            } else {
                // Unchecked tabs take their own color from the per-tab list, which
                // initTabUnCheckedColors has just filled.
                tabView.setTextColor(getResources().getColorStateList(mTabColorUnCheckedList.get(i)));
            }
            mRgTag.addView(tabView);
        }

        // A single tab needs no moving background, so it is hidden.
        if(mTabViews.length == 1){
            mRlCheckedBg.setVisibility(View.GONE);
        }

        mRgTag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Maps the checked ID to its index, then updates the tab colors and the pager
                // page.
                for (int i = 0; i < mTabViewIDs.length; i++) {
                    if (mTabViewIDs[i] == checkedId) {
                        switchTab(i);
                        mViewPager.setCurrentItem(i);
                    }
                }
            }
        });
    }

    private void initViewPager() {
        // Adapter is set once per pager view, when both the fragment list and the pager view
        // exist, from either setFragments or onActivityCreated.
        if (mFragments == null || mViewPager == null || mViewPager.getAdapter() != null) {
            return;
        }

        mMainAdapter = new QijuFragmentAdapter(getChildFragmentManager(), mFragments);
        mViewPager.setAdapter(mMainAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * Assumes one RadioButton child per tab ID. It records the index returned by
     * getCurrentPosition, checks only that button, and colors the others from the per-tab list.
     */
    public void switchTab(int position) {
        mCurrentPosition = position;
        for (int i = 0; i < mTabViewIDs.length; i++) {
            RadioButton rb = (RadioButton) mRgTag.getChildAt(i);
            rb.setChecked(i == position);
            // 设置颜色
            if (i == position) {
                rb.setTextColor(getResources().getColorStateList(mTabColorChecked));
            } else {
                rb.setTextColor(getResources().getColorStateList(mTabColorUnCheckedList.get(i)));
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The left margin is the tab width times position, plus the offset spread across the tab
        // count. For example, with 3 tabs on 1080px, position 1 and an offset of 540 give 360 +
        // 180 = 540.
        RelativeLayout.LayoutParams checkedBGParams = (RelativeLayout.LayoutParams) mRlCheckedBg.getLayoutParams();
        final int WIDTH = UIUtils.getScreenWidth(getActivity());
        // Clamping limits the slide to one tab width per page.
        if (positionOffsetPixels > WIDTH) {
            positionOffsetPixels = WIDTH;
        }

        checkedBGParams.leftMargin = (WIDTH / mTabViewIDs.length) * position + positionOffsetPixels / mTabViewIDs.length;
        checkedBGParams.rightMargin = 0;

        mRlCheckedBg.setLayoutParams(checkedBGParams);
    }

    @Override
    public void onPageSelected(int position) {
        switchTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.et_room_id:
                // The search screen gets both the search type and the member-selection type as
                // extras.
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("searchActionbarType", mSearchType);
                intent.putExtra("selectMemberActivityType", mSelectMemberFromType);
                getActivity().startActivity(intent);
                break;
            case R.id.tv_scan:
                // The transition animation is applied after starting the scanner, and before
                // finishing when going back.
                startActivity(new Intent(getActivity(), CaptureActivity.class));
                UIUtils.applyTransitionAnimation(getActivity());
                break;
            case R.id.tv_back:
                UIUtils.applyTransitionAnimation(getActivity());
                getActivity().finish();
                break;
        }
    }
}
