/*
 * Shows the company's meeting rooms in a pull-to-refresh list with sticky headers and lets the
 * user pick rooms as attendees. Room data arrives from several sources: cached rooms found in
 * UserInfoManager when the view is created, ContactApi fetches, and room lists pushed through
 * onStatusChange. Fetches are started by a timer while the fragment is resumed, by
 * pull-to-refresh, or by a delayed refetch after all selections are cleared. Every source ends in
 * refreshList, which stores the list in mList and switches between the list layout and the empty
 * layout. Selection and invite events from AttendeeManager change flags on the matching entries in
 * mList and then send a copy of the list to RoomListAdapter.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.analytics.event.SettingItemDao;
import com.iqiyi.openqiju.listener.ListInfoStatusListener;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.adapter.RoomListAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.IPullRefresh;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.PullRefreshLayout;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RoomListFragment extends BaseFragment implements View.OnClickListener, ListInfoStatusListener<Contact>  {

    private static final String TAG = RoomListFragment.class.getSimpleName();

    private PullRefreshLayout mPullRefreshLayout, mPullRefreshLayoutErr;
    private StickyListHeadersListView mListView;
    private RoomListAdapter mAdapter;

    /**
     * Holds the rooms currently shown. It starts as an empty copy-on-write list, but refreshList
     * replaces it with the list it was given, so after that it is the caller's own list instance.
     */
    private List<RoomInfo> mList = new CopyOnWriteArrayList<RoomInfo>();
    private boolean bFromCallFrag = false;
    /**
     * Random suffix that makes this instance's AttendeeManager listener key unique; it is null
     * until onActivityCreated first runs.
     */
    private String mTagAppended;
    private Timer mRoomListTimer;
    /**
     * Refresh period in milliseconds: 2 * 60 * 1000 = 120000, which is two minutes.
     */
    private final static int ROOM_LIST_REPEAT_TIME = 2 * 60 * 1000;

    /**
     * Creates a new Timer whose task fetches at once (delay 0) and then every
     * ROOM_LIST_REPEAT_TIME. The task runs on the Timer's own background thread. onResume calls
     * this and onPause calls stopRoomListTimer, so only a resumed fragment polls.
     */
    private void startRoomListTimer() {
        mRoomListTimer = new Timer();
        mRoomListTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchRoomList();
            }
        }, 0, ROOM_LIST_REPEAT_TIME);
    }

    /**
     * Cancels and drops the timer, and the null check makes a second call harmless. A cancelled
     * Timer cannot be scheduled again, so startRoomListTimer always builds a fresh one.
     */
    private void stopRoomListTimer() {
        if (mRoomListTimer != null) {
            mRoomListTimer.cancel();
            mRoomListTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The steps run in this order because initData may call refreshList, which needs the
        // refresh layouts and list view found by initViews and the listeners set by initRefresh.
        View rootView = inflater.inflate(R.layout.frag_base_colleague_list, container, false);
        initViews(rootView);
        initRefresh();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removes any registration made under the previous suffix before a new suffix is drawn, so
        // a repeated onActivityCreated leaves only one listener for this fragment.
        if (mTagAppended != null) {
            AttendeeManager.getInstance().removeListener("RoomListFragment" + mTagAppended);
        }
        // Math.random() * (1 << 16) gives a value from 0 up to, but not including, 65536. For
        // example, 0.25 gives 16384 and the key RoomListFragment-16384.
        mTagAppended = "-" + (int) (Math.random() * (1 << 16));

        AttendeeManager.getInstance().addListener("RoomListFragment" + mTagAppended, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        startRoomListTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRoomListTimer();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same suffix drawn in onActivityCreated, because the key must match exactly for
        // the listener to be removed.
        AttendeeManager.getInstance().removeListener("RoomListFragment" + mTagAppended);
    }

    public void scrollToTop() {
        if (mListView != null) {
            mListView.setSelection(0);
        }
    }

    private void initViews(View rootView) {
        if (getArguments() != null) {
            bFromCallFrag = getArguments().getBoolean("isFromCallFragment", false);
        }

        mPullRefreshLayoutErr = (PullRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout_err);
        mPullRefreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pullrefresh);
        mListView = (StickyListHeadersListView) rootView.findViewById(R.id.listview);

    }

    private void initRefresh() {
        IPullRefresh.PullRefreshListener pullRefreshListener = new IPullRefresh.PullRefreshListener() {
            @Override
            public void onRefresh(IPullRefresh pullRefresh) {
                fetchRoomList();
            }

            @Override
            public void onRefreshCancel() {

            }
        };
        // Both layouts share one listener, so pulling either the list layout or the empty layout
        // starts a fetch.
        mPullRefreshLayout.setOnRefreshListener(pullRefreshListener);
        mPullRefreshLayoutErr.setOnRefreshListener(pullRefreshListener);
    }

    private void initData() {
        // Seeds mList with the company user list before any fetch; refreshList below replaces it
        // when cached rooms exist.
        mList.addAll(UserInfoManager.getInstance().getCompanyUserList());
        List<RoomInfo> list = getRoomFromMap();
        // Cached rooms are shown at once. Otherwise only the adapter is created, so the list view
        // has an adapter before the first fetch completes.
        if (list.size() > 0) {
            refreshList(list);
        } else {
            if (mAdapter == null) {
                initRoomAdapter();
            }
        }
    }

    /**
     * Collects every entry of the user map that is a RoomInfo and skips other contact kinds, so an
     * empty result means no rooms are cached.
     */
    private List<RoomInfo> getRoomFromMap() {
        List<RoomInfo> roomList = new ArrayList<RoomInfo>();
        for (Contact user : UserInfoManager.getInstance().getUserMap().values()) {
            if (user instanceof RoomInfo) {
                roomList.add((RoomInfo)user);
            }
        }
        return roomList;
    }

    private void fetchRoomList() {
        UserInfo myUserInfo = QijuApp.getUserInfo();
        ContactApi.getRoomList(getActivity(), myUserInfo.getAppId(), myUserInfo.getUserId(), myUserInfo.getToken(), new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context context, Object result) {
                // The result is cast to a room list without a check. Both refresh indicators are
                // stopped afterwards because either layout may be the one the user pulled.
                List<RoomInfo> rooms = (List<RoomInfo>) result;
                refreshList(rooms);
                mPullRefreshLayout.setRefreshing(false);
                mPullRefreshLayoutErr.setRefreshing(false);
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String errorMessage) {
                mPullRefreshLayout.setRefreshing(false);
                mPullRefreshLayoutErr.setRefreshing(false);
                // handleCommonError handles the error first. A toast appears only when it returns
                // false, using the server message or, if that is null or empty, a string resource.
                if (!ShareUtils.handleCommonError(context, errorCode)) {
                    ToastManager.show(TextUtils.isEmpty(errorMessage) ? getResources()
                            .getString(R.string.qiju_hint_upload_avatar_fail_dialog_desc)
                            : errorMessage, 1);
                }
            }
        });
    }

    private void refreshList(final List<RoomInfo> rooms) {
        // Rooms are prepared and given their selection state by applyStatusToAll before they
        // become mList, so the adapter never receives unmarked entries.
        ContactApi.prepareRoomList(rooms);

        if (mAdapter == null) {
            initRoomAdapter();
        }

        // set selection status
        UserInfoManager.getInstance().applyStatusToAll(rooms);

        mList = rooms;
        // An empty result shows the empty layout and leaves the adapter's previous rooms in place.
        if (mList.size() == 0) {
            showNoResult();
        } else {
            // Replaces the stored rooms on a separate thread with deleteAll followed by saveAll,
            // so the stored set matches this list instead of growing.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SettingItemDao.deleteAll();
                    SettingItemDao.saveAll(rooms);
                }
            }).start();

            mPullRefreshLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayoutErr.setVisibility(View.GONE);
            setRoomListData();
            UserInfoManager.getInstance().addCompanyUsers(mList);
        }
    }

    private void showNoResult() {
        mPullRefreshLayout.setVisibility(View.GONE);
        mPullRefreshLayoutErr.setVisibility(View.VISIBLE);
    }

    private void initRoomAdapter() {
        ItemActionCallback itemClickListener;
        // Item edits and cancels go directly to AttendeeManager as an add or a remove of that
        // contact.
        itemClickListener = new ItemActionCallback() {
                    @Override
                    public void onItemEdit(Contact user) {
                        AttendeeManager.getInstance().addAttendee(user);
                    }

                    @Override
                    public void onItemCancel(Contact user) {
                        AttendeeManager.getInstance().removeAttendee(user);
                    }
        };
        mAdapter = new RoomListAdapter(getActivity(), itemClickListener);

        // View type 1 is used when the fragment was opened with the isFromCallFragment argument
        // set to true.
        if (bFromCallFrag) {
            mAdapter.setViewType(1);
        }

        mListView.setAdapter(mAdapter);
    }

    private void setRoomListData() {
        // Gives the adapter a new list that holds the same RoomInfo objects. Replacing mList later
        // does not change the adapter's list, but flag changes on the shared rooms appear when the
        // adapter redraws.
        List<RoomInfo> list = new ArrayList<RoomInfo>();
        list.addAll(mList);
        mAdapter.setRooms(list);
    }

    /*
     * Called by AttendeeManager for the listener registered in onActivityCreated
     */
    @Override
    public void onSelect(Contact room) {
        // Events for contacts that are not RoomInfo are ignored. The selected flag is copied from
        // the incoming room to each entry with the same user id.
        if (room instanceof RoomInfo) {
            refreshRoomListSelection(mList, (RoomInfo)room);
            setRoomListData();
        }
    }

    @Override
    public void onUnSelect(Contact room) {
        // Follows the same path as onSelect. The flag to copy comes from the incoming room, so one
        // helper serves both events.
        if (room instanceof RoomInfo) {
            refreshRoomListSelection(mList, (RoomInfo)room);
            setRoomListData();
        }
    }

    @Override
    public void onInvited(Contact user) {
        if (user instanceof RoomInfo) {
            // The helper already gives mList itself to the adapter, and setRoomListData then
            // replaces that with a copy.
            refreshRoomListInvited(mList, (RoomInfo) user);
            setRoomListData();
        }
    }

    @Override
    public void onUnInvited(Contact user) {
        if (user instanceof RoomInfo) {
            // Un-inviting clears both the selected and the invited flags on the matching entries.
            refreshRoomListUnInvited(mList, (RoomInfo)user);
            setRoomListData();
        }
    }

    @Override
    public void onClearAllSelect() {
        // Clears selected and invited on every room locally, then refetches from the server after
        // 2000 ms. The Handler binds to the calling thread's Looper, so this must be called on a
        // thread that has a Looper.
        resetRoomListSelection(mList);
        setRoomListData();

        // Trigger a delayed refresh of the room list
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchRoomList();
            }
        }, 2000);
    }

    @Override
    public void onStatusChange(List<Contact> users) {
        // Empty lists return early. Only the first element's type is checked, so the list is
        // treated as either all rooms or no rooms, and every element is then cast to RoomInfo.
        if (users.size() == 0) {
            return;
        }
        if (!(users.get(0) instanceof RoomInfo)) {
            return;
        }
        List<RoomInfo> rooms = new ArrayList<RoomInfo>();
        for (Contact c : users) {
            rooms.add((RoomInfo)c);
        }
        refreshList(rooms);
    }

    private void refreshRoomListSelection(List<RoomInfo> list, RoomInfo contact) {
        for (int i = 0; i < list.size(); i++) {
            // Matches by user id with == and does not stop at the first match, so every entry with
            // a duplicate id gets the flag.
            if (list.get(i).getUserId() == ((RoomInfo) contact).getUserId()) {
                list.get(i).setSelected(contact.isSelected());
            }
        }
    }

    private void resetRoomListSelection(List<RoomInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(false);
            list.get(i).setInvited(false);
        }
    }

    /**
     * Synchronized on the fragment, so this method and refreshRoomListUnInvited never run at the
     * same time.
     */
    private synchronized void refreshRoomListInvited(List<RoomInfo> list, RoomInfo contact) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUserId() == ((RoomInfo) contact).getUserId()) {
                list.get(i).setInvited(true);
            }
        }
        mAdapter.setRooms(list);
    }

    private synchronized void refreshRoomListUnInvited(List<RoomInfo> list, RoomInfo contact) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUserId() == ((RoomInfo) contact).getUserId()) {
                list.get(i).setSelected(false);
                list.get(i).setInvited(false);
            }
        }
        mAdapter.setRooms(list);
    }

    @Override
    protected List<String> getCancelledRequestTag() {
        // Returns the single tag getRoomList to BaseFragment through this hook.
        List<String> cancelledRequestTag = new ArrayList<String>();
        cancelledRequestTag.add("getRoomList");
        return cancelledRequestTag;
    }
}
