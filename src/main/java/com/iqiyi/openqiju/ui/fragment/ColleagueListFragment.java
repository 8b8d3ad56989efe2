/*
 * Shows the signed-in user's colleagues as a sorted list with sticky headers, a letter side bar,
 * pull-to-refresh and an empty-state view. Cached users are shown when the activity is created,
 * and a network fetch runs on every resume and every pull. Every result, including manager status
 * updates, goes through refreshList. That method caches the users, copies known names onto them,
 * replaces the shown list, sorts it and rebuilds the side-bar letter map. The fragment also
 * registers with the attendee and list-info managers under a randomized key. Their selection,
 * invitation and clear callbacks change flags on the shown users and push the list back to the
 * adapter.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.AliasUpdateListener;
import com.iqiyi.openqiju.listener.ListInfoStatusListener;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.ListInfoManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.adapter.ContactAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.IPullRefresh;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.PullRefreshLayout;
import com.iqiyi.openqiju.ui.widget.quicksidebar.QuickSideBarView;
import com.iqiyi.openqiju.ui.widget.quicksidebar.listener.QuickSideBarTouchListener;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ColleagueListFragment extends BaseFragment implements View.OnClickListener, AliasUpdateListener, ListInfoStatusListener<Contact>, QuickSideBarTouchListener {

    private static final String TAG = "ColleagueListFragment";

    private StickyListHeadersListView mListView;
    private ContactAdapter<UserInfo> mAdapter;
    private PullRefreshLayout mPullRefreshLayout;
    private PullRefreshLayout mPullRefreshLayoutErr;
    private QuickSideBarView mQuickSideBar;
    /**
     * Maps each side-bar letter to a position in the sorted list. It is null until refreshList
     * first handles a non-empty list.
     */
    private Map<String, Integer> mLetterMap;
    /**
     * Starts as an empty copy-on-write list, but refreshList and onUpdate replace it with whatever
     * list they are given.
     */
    private List<UserInfo> mList = new CopyOnWriteArrayList<>();
    private String mTagAppended;
    /**
     * Set from the "isFromCallFragment" argument; when true, the adapter is switched to view type
     * 1.
     */
    private boolean bFromCallFrag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_base_colleague_list, container, false);
        initViews(rootView);
        initRefresh();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached data is loaded before the listeners are registered.
        initData();
        // If the activity is created again for the same fragment, the old key is dropped first, so
        // only one registration per manager stays active.
        if (mTagAppended != null) {
            AttendeeManager.getInstance().unregisterListener(TAG + mTagAppended);
            ListInfoManager.getInstance().unregisterListener(TAG + mTagAppended);
        }
        // The random value is scaled to 0..65535. For example, 0.5 gives the key
        // "ColleagueListFragment-32768", which onDestroy must rebuild exactly to unregister.
        mTagAppended = "-" + (int)(Math.random() * 65536);
        AttendeeManager.getInstance().registerListener(TAG + mTagAppended, this);
        ListInfoManager.getInstance().registerListener(TAG + mTagAppended, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //刷新
        fetchContactList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AttendeeManager.getInstance().unregisterListener(TAG + mTagAppended);
        ListInfoManager.getInstance().unregisterListener(TAG + mTagAppended);
    }

    public void scrollToTop() {
        if (mListView != null) {
            mListView.setSelection(0);
        }
    }

    private void initViews(View rootView) {
        if(getArguments() != null){
            bFromCallFrag = getArguments().getBoolean("isFromCallFragment", false);
        }
        mPullRefreshLayoutErr = (PullRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout_err);
        mPullRefreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pullrefresh);
        mListView = (StickyListHeadersListView) rootView.findViewById(R.id.listview);
        mQuickSideBar = (QuickSideBarView) rootView.findViewById(R.id.quick_sidebar);
        mQuickSideBar.setOnQuickSideBarTouchListener(this);
    }

    private void initRefresh() {
        IPullRefresh.PullRefreshListener refreshListener = new IPullRefresh.PullRefreshListener() {
            @Override
            public void onRefresh(IPullRefresh refreshLayout) {
                fetchContactList();
            }

            @Override
            public void onRefreshCanceled() {
            }
        };

        // Both layouts share one listener, so pulling either the list or the empty-state view
        // triggers the same fetch.
        mPullRefreshLayout.setOnRefreshListener(refreshListener);
        mPullRefreshLayoutErr.setOnRefreshListener(refreshListener);
    }

    private void initData() {
        // 从缓存中获取数据
        List<UserInfo> cachedList = getUserFromMap();
        // With an empty cache the list is not shown, but the adapter is still created so the list
        // view has one before any data arrives.
        if (cachedList.size() > 0) {
            refreshList(cachedList);
        } else{
            if (mAdapter == null) {
                initContactAdapter();
            }
        }
    }

    private List<UserInfo> getUserFromMap() {
        List<UserInfo> usersFromHashMap = new ArrayList<>();
        // The user map may hold other Contact types; only UserInfo entries are kept.
        for (Contact contact : UserInfoManager.getInstance().getUserMap().values()) {
            if (contact instanceof UserInfo) {
                usersFromHashMap.add((UserInfo) contact);
            }
        }
        return usersFromHashMap;
    }

    private void fetchContactList() {
        UserInfo selfInfo = QijuApp.getCurrentUser();
        ContactApi.getColleagueList(
                getActivity(),
                selfInfo.getToken(),
                selfInfo.getUserId(),
                selfInfo.getAppId(),
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object obj) {
                        // The callback object is cast unchecked; the code assumes it is a list of
                        // UserInfo.
                        @SuppressWarnings("unchecked")
                        List<UserInfo> list = (List<UserInfo>) obj;
                        handleContacts(context, list);
                    }

                    @Override
                    public void uiCallbackError(Context context, String response, String errorMsg) {
                        // On error only the refresh spinners stop; the list that is shown stays
                        // unchanged.
                        mPullRefreshLayout.setRefreshing(false);
                        mPullRefreshLayoutErr.setRefreshing(false);
                    }

                    private void handleContacts(Context context, List<UserInfo> list) {
                        refreshList(list);
                        mPullRefreshLayout.setRefreshing(false);
                        mPullRefreshLayoutErr.setRefreshing(false);
                    }
                }
        );
    }

    private void refreshList(List<UserInfo> list) {
        if (mAdapter == null) {
            initContactAdapter();
        }

        // 将获得的list填写到Map中缓存起来
        UserInfoManager.getInstance().cacheUsers(list);

        // 获取可能已经存在的字段
        for(int i=0; i<list.size(); i++) {
            // Names already known for the same user id are copied onto each fetched contact before
            // updateUsers, so the stored users carry them.
            Contact contact = list.get(i);
            contact.copyNamesFrom(PeerNameUtils.getContact(contact.getUserId()));
        }
        UserInfoManager.getInstance().updateUsers(list);

        // 真正更新列表
        mList = list;

        // From this point mList is the caller's own list, so later sorting and flag changes act on
        // that object. An empty result shows the error layout and hides the side bar, but the
        // adapter keeps its previous contents.
        if (mList.size() == 0) {
            showNoResult();
        } else {
            // 在后台线程中重新写入列表 (a copy: the list is sorted below while the thread may read it)
            final List<UserInfo> saved = new ArrayList<>(mList);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The table is cleared before saving, so it holds only this snapshot. A new
                    // thread is started for each non-empty refresh.
                    com.iqiyi.openqiju.analytics.event.TagItemDao.deleteAll();
                    com.iqiyi.openqiju.analytics.event.TagItemDao.saveAll(saved);
                }
            }).start();

            mPullRefreshLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayoutErr.setVisibility(View.GONE);
            mQuickSideBar.setVisibility(View.VISIBLE);
            // Sorting must happen before the letter map is built and before the adapter is filled,
            // because the map stores positions in this sorted order.
            Collections.sort(mList, new UserInfo.UserNameComparator());
            initQuickSideBar(mList);
            mAdapter.setContacts(mList);
        }
    }

    private void showNoResult() {
        mPullRefreshLayout.setVisibility(View.GONE);
        mPullRefreshLayoutErr.setVisibility(View.VISIBLE);
        mQuickSideBar.setVisibility(View.GONE);
    }

    private void initContactAdapter() {
        // Editing an item adds it as an attendee and cancelling removes it; contacts that are not
        // UserInfo are ignored.
        mAdapter = new ContactAdapter<>(getActivity(), new ItemActionCallback() {
            @Override
            public void onItemEdit(Contact contact) {
                if (contact instanceof UserInfo) {
                    AttendeeManager.getInstance().addAttendee(contact);
                }
            }

            @Override
            public void onItemCancel(Contact contact) {
                if (contact instanceof UserInfo) {
                    AttendeeManager.getInstance().removeAttendee(contact);
                }
            }
        });

        if(bFromCallFrag){
            mAdapter.setViewType(1);
        }

        mListView.setAdapter(mAdapter);
    }

    private void initQuickSideBar(List<UserInfo> buddies) {
        // 将buddies中的记录按照所属字母分配到各自的字母里
        mLetterMap = ShareUtils.buildLetterMap(buddies);

        // 获取所有的索引，并填充到view中显示
        mQuickSideBar.setLetters(ShareUtils.buildLetters(mLetterMap));
    }

    @Override
    public void onSelect(Contact contact) {
        // Selecting and unselecting share one path, which copies contact.isSelected() onto each
        // matching user.
        refreshUserListSelection(mList, contact);
    }

    @Override
    public void onUnSelect(Contact contact) {
        refreshUserListSelection(mList, contact);
    }

    @Override
    public void onInvited(Contact contact) {
        refreshUserListInvited(mList, contact);
    }

    @Override
    public void onUnInvited(Contact contact) {
        refreshUserListUnInvited(mList, contact);
    }

    @Override
    public void onClearAllSelect() {
        resetUserListSelection(mList);
        // The Handler is tied to the looper of the calling thread. It fetches again after 2000 ms,
        // once the flags are cleared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchContactList();
            }
        }, 2000);
    }

    @Override
    public void onStatusChange(List<Contact> contactList) {
        // Only the first element's type is checked; every element is then cast to UserInfo.
        if(contactList.size() == 0 || !(contactList.get(0) instanceof UserInfo)){
            return;
        }

        List<UserInfo> list = new ArrayList<>();
        for (Contact contact : contactList) {
            list.add((UserInfo) contact);
        }
        refreshList(list);
    }

    /**
     * The method is synchronized on the fragment. Users are matched by user id, and every match is
     * updated, not just the first.
     */
    private synchronized void refreshUserListSelection(List<UserInfo> users, Contact contact) {
        // 刷新
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == contact.getUserId()) {
                users.get(i).setSelected(contact.isSelected());
            }
        }

        mAdapter.setContacts(users);
    }

    private synchronized void resetUserListSelection(List<UserInfo> users) {
        for (int i = 0; i < users.size(); i++) {
            users.get(i).setSelected(false);
            users.get(i).setInvited(false);
        }

        mAdapter.setContacts(users);
    }

    /**
     * Invitation only sets the invited flag and leaves the selection state as it is.
     */
    private synchronized void refreshUserListInvited(List<UserInfo> users, Contact contact) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == contact.getUserId()) {
                users.get(i).setInvited(true);
            }
        }

        mAdapter.setContacts(users);
    }

    /**
     * Uninviting clears both flags, unlike onInvited, which only sets the invited flag.
     */
    private synchronized void refreshUserListUnInvited(List<UserInfo> users, Contact contact) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == contact.getUserId()) {
                users.get(i).setSelected(false);
                users.get(i).setInvited(false);
            }
        }

        mAdapter.setContacts(users);
    }

    @Override
    public void onLetterChanged(String letter, int position, float y) {
        // Letters with no entry in the map are ignored, so the list does not scroll.
        if (mLetterMap.containsKey(letter)) {
            mListView.setSelection(mLetterMap.get(letter));
        }
    }

    @Override
    public void onLetterTouching(boolean touching) {

    }

    @Override
    public void onUpdate(String key, long userId) {
        // Both arguments are ignored; the whole list is rebuilt from the user cache.
        mList = getUserFromMap();
        refreshList(mList);
    }

    @Override
    protected List<String> getCancelledRequestTag() {
        // Returns a one-element list holding the tag string of the colleague-list request.
        List<String> tags = new ArrayList<>();
        tags.add("getColleagueList");
        return tags;
    }

}
