/*
 * Lets the user pick call participants and start a video call. A ViewPager switches between two
 * tabs, and a horizontal strip shows the app-wide selected list from QijuApp.getSelctedList().
 * onAttach chooses the mode. If the host implements OnFragmentInteractionListener, the fragment
 * runs in "extra" mode: it records only the picks made here and hands their user IDs back through
 * onUserSelected. Otherwise it runs in normal mode, with a back button, a dial button and a hidden
 * debug toggle. The fragment registers with RoomInfoStatusManager in onActivityCreated and
 * unregisters in onDestroy under the same key. Its select and unselect callbacks refresh the strip
 * and the dial icon.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.bean.RoomInfo;
import com.iqiyi.openqiju.listener.RoomInfoStatusListener;
import com.iqiyi.openqiju.manager.RoomInfoStatusManager;
import com.iqiyi.openqiju.sharedpreference.PrefUtils;
import com.iqiyi.openqiju.ui.activity.GroupVideoChatActivity;
import com.iqiyi.openqiju.ui.activity.PeerVideoChatActivity;
import com.iqiyi.openqiju.ui.activity.SearchActivity;
import com.iqiyi.openqiju.ui.adapter.AttendeeAdapter;
import com.iqiyi.openqiju.ui.adapter.InitiateRoomAdapter;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class InitiateRoomFragment extends Fragment implements ViewPager.OnPageChangeListener,
        RoomInfoStatusListener, View.OnClickListener {
    private final static String TAG = "InitiateRoomFragment";

    private TextView mSearchBar;
    private RelativeLayout mRlTitleBar;
    private RelativeLayout mRlTopBarBg;
    private ViewPager mViewPager;
    private InitiateRoomAdapter mAdapter;
    private RadioGroup mRgTag;
    private RadioButton mRbRoom;
    private RadioButton mRbContacts;
    private View mRlCheckedBg;
    /**
     * Set in onAttach before initViews reads it, so the views are configured for the right mode.
     */
    private boolean bExtraUsage;
    /**
     * The suffix of the listener key, so the same string must be used to register and unregister.
     * Extra instances add a random number from 0 to 65535, for example
     * "InitiateRoomFragment-Extra-4821", so two of them rarely share a key.
     */
    private String mTagAppended;

    private RecyclerView mRecyclerView;
    private AttendeeAdapter mAttendeeAdapter;

    private ImageView mIvDial;
    private TextView mTvLeft, mTvRight;

    /**
     * Only the users picked while in extra mode, unlike the shared app-wide list. It is cleared
     * after the IDs are handed to the host.
     */
    private List<RoomInfo> mMoreSelctedList = new ArrayList<>();

    private OnFragmentInteractionListener mListener;
    /**
     * State for openDebugMode: when the last title click happened and how many qualifying clicks
     * have been counted so far.
     */
    private long lastTime = 0;
    private int clickCounts = 0;

    public interface OnFragmentInteractionListener {
        void onUserSelected(List<String> userID);

        void onHideUserFragment(boolean isHide);
    }

    public InitiateRoomFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_initiate_room, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViewPager();
        // Needs mTagAppended from onAttach. The registration lasts until onDestroy, not just while
        // the view exists.
        RoomInfoStatusManager.getInstance(getActivity()).registSelectRoomListener(TAG + mTagAppended, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            bExtraUsage = true;
            mTagAppended = "-Extra-" + (int) (Math.random() * 65536);
        } else {
            bExtraUsage = false;
            mTagAppended = "-Normal";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RoomInfoStatusManager.getInstance(getActivity()).unRegistSelectRoomListener(TAG + mTagAppended);
    }

    private void initViews(View rootView) {
        mRlTopBarBg = (RelativeLayout) rootView.findViewById(R.id.rl_top);
        mRlTitleBar = (RelativeLayout) rootView.findViewById(R.id.rl_titlebar);
        mSearchBar = (TextView) rootView.findViewById(R.id.et_room_id);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        mRgTag = (RadioGroup) rootView.findViewById(R.id.rg_tag);
        mRbRoom = (RadioButton) rootView.findViewById(R.id.rb_room);
        mRbContacts = (RadioButton) rootView.findViewById(R.id.rb_contacts);
        mRlCheckedBg = rootView.findViewById(R.id.v_checked_bg);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.horizontal_listview);
        mIvDial = (ImageView) rootView.findViewById(R.id.iv_dial);

        mTvLeft = (TextView) rootView.findViewById(R.id.tv_left);
        mTvRight = (TextView) rootView.findViewById(R.id.tv_right);

        mSearchBar.setOnClickListener(this);
        mIvDial.setOnClickListener(this);
        mTvLeft.setOnClickListener(this);
        mTvRight.setOnClickListener(this);
        TextView back = (TextView) rootView.findViewById(R.id.tv_back);
        TextView title = (TextView) rootView.findViewById(R.id.tv_title);
        TextView menu = (TextView) rootView.findViewById(R.id.tv_menu);

        // In extra mode, back and menu are hidden, the dial button is INVISIBLE, and the
        // left/right text buttons drive the host. In normal mode, those text buttons are hidden
        // and the title opens the debug toggle.
        if (bExtraUsage) {
            back.setVisibility(View.GONE);
            menu.setVisibility(View.GONE);
            title.setText(getResources().getString(R.string.qiju_hint_add_participate));
            mIvDial.setVisibility(View.INVISIBLE);
        } else {
            mTvLeft.setVisibility(View.INVISIBLE);
            mTvRight.setVisibility(View.INVISIBLE);
            title.setText(QijuApp.getUserInfo().getNickname());
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDebugMode();
                }
            });
            menu.setVisibility(View.GONE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //  close  soft keyboard
                    UIUtils.closeSoftKeyboard(getActivity());
                    getActivity().finish();
                }
            });
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter shows the shared selected list itself, so changes made elsewhere appear
        // after notifyDataSetChanged.
        mAttendeeAdapter = new AttendeeAdapter(getActivity(), QijuApp.getSelctedList());
        mRecyclerView.setAdapter(mAttendeeAdapter);

        mRgTag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // A tab click moves the pager, and onPageSelected calls switchTab for a swipe, so
                // the radio buttons and the pager stay in step either way.
                if (checkedId == mRbRoom.getId()) {
                    switchTab(0);
                    mViewPager.setCurrentItem(0);
                } else if (checkedId == mRbContacts.getId()) {
                    switchTab(1);
                    mViewPager.setCurrentItem(1);
                }
            }
        });
    }

    private void initViewPager() {
        mAdapter = new InitiateRoomAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // Only two tabs are handled: position 0 is rooms and position 1 is contacts. The selected
        // tab gets 18dp text and the other 15dp.
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);
    }

    private void switchTab(int position) {
        switch (position) {
            case 0:
                mRbRoom.setChecked(true);
                mRbRoom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                mRbContacts.setChecked(false);
                mRbContacts.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                break;
            case 1:
                mRbRoom.setChecked(false);
                mRbRoom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                mRbContacts.setChecked(true);
                mRbContacts.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlCheckedBg
                .getLayoutParams();
        // The indicator travels half of the swipe distance, because two tabs share the width minus
        // 30dp of margins. Take a 1080px screen at density 3: tabWidth is 990, and halfway from
        // page 0 (offset 540) gives a leftMargin of 45 + 0 + 270 = 315. Page 1 at rest gives 45 +
        // 495 = 540. The offset is clamped to tabWidth.
        int tabWidth = UIUtils.getScreenWidth(getActivity()) - UIUtils.dp2px(getActivity(), 30);
        positionOffsetPixels = (positionOffsetPixels > tabWidth ? tabWidth
                : positionOffsetPixels);
        lp.leftMargin = UIUtils.dp2px(getActivity(), 15) + tabWidth / 2 * position + positionOffsetPixels / 2;
        lp.rightMargin = UIUtils.dp2px(getActivity(), 15);
        mRlCheckedBg.setLayoutParams(lp);
    }

    @Override
    public void onPageSelected(int position) {
        switchTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSelect(RoomInfo info) {

        // Scrolls to the newest attendee at the end of the shared list. The dial icon then shows
        // call_disable when the list is empty and call_start otherwise.
        mAttendeeAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(QijuApp.getSelctedList().size() - 1);
        if (bExtraUsage) {
            mMoreSelctedList.add(info);
        }
        if (QijuApp.getSelctedList().size() == 0) {
            mIvDial.setImageResource(R.mipmap.call_disable);
        } else {
            mIvDial.setImageResource(R.mipmap.call_start);
        }
    }

    @Override
    public void onUnSelect(RoomInfo info) {
        mAttendeeAdapter.notifyDataSetChanged();
        if (bExtraUsage) {
            // Removes by equals, so only a matching RoomInfo instance leaves the extra list.
            mMoreSelctedList.remove(info);
        }
        if (QijuApp.getSelctedList().size() == 0) {
            mIvDial.setImageResource(R.mipmap.call_disable);
        } else {
            mIvDial.setImageResource(R.mipmap.call_start);
        }
    }

    @Override
    public void onInvited(RoomInfo info) {

    }

    @Override
    public void onClearAllSelect() {
        mAttendeeAdapter.notifyDataSetChanged();
        mIvDial.setImageResource(R.mipmap.call_disable);
    }

    @Override
    public void onStatusChange(List<RoomInfo> infoList) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.et_room_id:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_in, 0);
                break;
            case R.id.iv_dial:
                startVideoChat();
                break;
            case R.id.tv_left:
                if (mListener != null) {
                    mListener.onHideUserFragment(false);
                }
                break;
            case R.id.tv_right:
                // Sends the host only the users added in extra mode, as string IDs. The list is
                // cleared only when a host listener exists.
                ArrayList<String> inviteMembers = new ArrayList<>();
                for (RoomInfo roomInfo : mMoreSelctedList) {
                    inviteMembers.add(String.valueOf(roomInfo.getUserId()));
                }
                if (mListener != null) {
                    mListener.onUserSelected(inviteMembers);
                    mMoreSelctedList.clear();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 1秒内连续点击标题三次，切换调试模式
     */
    private synchronized void openDebugMode() {
        if (clickCounts == 0) {
            clickCounts++;
            lastTime = System.currentTimeMillis();
        } else {
            long currentTime = System.currentTimeMillis();
            // Each click must come within 1000ms of the previous counted click. Clicks at 0, 400
            // and 900ms toggle the switch on the third. A gap over a second resets the count to 0,
            // and that click is not counted, so the next click starts again.
            if (currentTime - lastTime > 1000) {
                clickCounts = 0;
            } else {
                clickCounts++;
                lastTime = currentTime;
                if (clickCounts >= 3) {
                    clickCounts = 0;
                    boolean currentMode = PrefUtils.getDebugSwitch(getContext());
                    PrefUtils.setDebugSwitch(getContext(), !currentMode);
                    ToastManager.show(!currentMode ? getString(R.string.qiju_debug_on) : getString(R.string.qiju_debug_off), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    private void startVideoChat() {
        // With nothing selected, the dial button does nothing.
        if (QijuApp.getSelctedList().size() == 0) {

            return;
        }
        if (QijuApp.getSelctedList().size() == 1) {
            Intent intent = new Intent(getContext(), PeerVideoChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Exactly one selected user starts a one-to-one call, with that user's ID as
            // remote_user.
            intent.putExtra("remote_user", String.valueOf((QijuApp.getSelctedList().get(0).getUserId())));
            intent.putExtra("is_initiator", true);
            intent.putExtra("is_video", true);
            intent.putExtra("qiju_video_mode", false);
            startActivity(intent);
        } else {
            // Two or more users start a group call. Every selected ID is invited, the group ID is
            // fixed, and the stored uid is the creator.
            ArrayList<String> inviteMembers = new ArrayList<>();
            for (RoomInfo roomInfo : QijuApp.getSelctedList()) {
                inviteMembers.add(String.valueOf(roomInfo.getUserId()));
            }
            Intent intent = new Intent(getContext(), GroupVideoChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putStringArrayListExtra("inviteMembers", inviteMembers);
            intent.putExtra("groupId", "qijuProGroup");
            intent.putExtra("creator", String.valueOf(PrefUtils.getUid(getContext())));
            intent.putExtra("invited", false);
            intent.putExtra("needCreate", true);
            intent.putExtra("transfered", false);
            intent.putExtra("passThrough", false);
            intent.putExtra("join", false);
            startActivity(intent);
        }
    }

    /**
     * Removes only the first entry whose user ID matches. Returns true when one was removed and
     * false when none matched.
     */
    public static boolean removeSelectedRoomById(List<RoomInfo> list, long uid) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUserId() == uid) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

}
