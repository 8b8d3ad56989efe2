/*
 * Hosts a two-page meeting creation screen where a radio group and a ViewPager follow each other,
 * with page 0 paired with the scheduled tab and page 1 with the instant tab. CreateMeetingAdapter
 * supplies the pages and receives the meeting passed in the "MeetingInfo" extra, if any, for
 * editing. As a MeetingCreateStatusListener the activity finishes after a meeting with priority 0
 * is created, opens MeetingResultActivity for any other priority, and shows a toast on failure.
 * Shared state in AttendeeManager is cleared when the activity is destroyed.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.listener.MeetingCreateStatusListener;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.adapter.CreateMeetingAdapter;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;

/**
 * 创建会议Activity
 *
 */
public class CreateMeetingActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        MeetingCreateStatusListener {

    private RadioGroup mRgTag;
    private RadioButton mRbInstantConference;
    private RadioButton mRbScheduledConference;
    private View mRlCheckedBg;
    private ViewPager mViewPager;

    private CreateMeetingAdapter mAdapter;
    /**
     * The meeting being edited, or null when a new one is being created.
     */
    private BookedMeeting mOldInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_meeting);

        // getExtra has to run first: initViewPager passes mOldInfo to the adapter, and initData
        // reads it to pick the starting tab.
        getExtra();
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the AttendeeManager singleton's shared state when this screen is destroyed, so a
        // later creation does not inherit it.
        AttendeeManager.getInstance().clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void getExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            mOldInfo = intent.getParcelableExtra("MeetingInfo");
        }
    }

    private void initViews() {
        ImageView back = (ImageView) findViewById(R.id.iv_back);

        mRgTag = (RadioGroup) findViewById(R.id.rg_tag);
        mRbScheduledConference = (RadioButton) findViewById(R.id.rb_scheduled_conference);
        mRbInstantConference = (RadioButton) findViewById(R.id.rb_instant_conference);
        mRlCheckedBg = findViewById(R.id.v_checked_bg);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        // Density is cast to int before use. Example: a 1080 px screen at density 3 gives tmp 540,
        // width 540 - 198 = 342, leftMargin 198 and rightMargin 540, so the highlight sits
        // right-aligned in the left half.
        int densityDpi = (int) this.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams checkedBgLayoutParams = (RelativeLayout.LayoutParams) mRlCheckedBg.getLayoutParams();
        int tmp = UIUtils.getScreenWidth(this) / 2;
        checkedBgLayoutParams.width = tmp - 33 * 2 * densityDpi;
        checkedBgLayoutParams.leftMargin = tmp - checkedBgLayoutParams.width;
        checkedBgLayoutParams.rightMargin = tmp;
        mRlCheckedBg.setLayoutParams(checkedBgLayoutParams);

        back.setOnClickListener(this);
        mRbScheduledConference.setOnClickListener(this);
        mRbInstantConference.setOnClickListener(this);
        // Checking a button moves the pager to the matching page; a page swipe in turn calls
        // switchTab through onPageSelected, so tab and page track each other.
        mRgTag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == mRbScheduledConference.getId()) {
                    switchTab(0);
                    mViewPager.setCurrentItem(0);
                } else if (checkedId == mRbInstantConference.getId()) {
                    switchTab(1);
                    mViewPager.setCurrentItem(1);
                }
            }
        });

        initViewPager();
    }

    private void initViewPager() {
        mAdapter = new CreateMeetingAdapter(getSupportFragmentManager(), mOldInfo);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * 如果是修改操作, 切换到原会议对应的标签页
     */
    private void initData() {
        if (mOldInfo != null) {
            if (mOldInfo.getPriority() == 0) {
                switchTab(0);
            } else {
                switchTab(1);
            }
        }
    }

    private void switchTab(int tab) {
        switch (tab) {
            case 0:
                mRbScheduledConference.setChecked(true);
                mRbInstantConference.setChecked(false);
                break;
            case 1:
                mRbInstantConference.setChecked(true);
                mRbScheduledConference.setChecked(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int index) {
        switchTab(index);

        RelativeLayout.LayoutParams checkedBgLayoutParams = (RelativeLayout.LayoutParams) mRlCheckedBg.getLayoutParams();
        int widthPixels = UIUtils.getScreenWidth(this);
        if (index == 0) {
            // Index 0 puts the highlight against the screen center in the left half, and any other
            // index mirrors it into the right half. With a 1080 px screen and a 342 px highlight,
            // page 0 gives margins 198 and 540, and page 1 gives 540 and 198.
            checkedBgLayoutParams.leftMargin = widthPixels / 2 - mRlCheckedBg.getWidth();
            checkedBgLayoutParams.rightMargin = widthPixels / 2;
        } else {
            checkedBgLayoutParams.leftMargin = widthPixels / 2;
            checkedBgLayoutParams.rightMargin = widthPixels / 2 - mRlCheckedBg.getWidth();
        }

        mRlCheckedBg.setLayoutParams(checkedBgLayoutParams);
    }

    @Override
    public void onCreateSuccess(BookedMeeting info, int meetingType) {
        if (info.getPriority() == 0) {// 预约会议, 直接返回会议列表Activity
            finish();
        } else {// 即时会议跳转至会议邀请成功Activity
            jumpToSuccessActivity(info, meetingType);
        }
    }

    @Override
    public void onCreateFailure(String errMsg) {
        // The server's message is appended to the failure string after a colon.
        ToastManager.show(getString(R.string.qiju_meetings_create_failure) + ":" + errMsg, Toast.LENGTH_SHORT);
    }

    private void jumpToSuccessActivity(BookedMeeting info, int meetingType) {
        // Passes the meeting type and info under "MeetingType" and "MeetingInfo", then finishes so
        // that going back does not return to this screen.
        Intent intent = new Intent(this, MeetingResultActivity.class);
        intent.putExtra("MeetingType", meetingType);
        intent.putExtra("MeetingInfo", info);
        startActivity(intent);
        finish();
    }

}
