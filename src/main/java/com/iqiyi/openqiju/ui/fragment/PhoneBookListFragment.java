/*
 * Shows the phone book as a sorted, letter-indexed list. Rows come from ContactDaoManager, with
 * the current user removed, and are shared with ContactAdapter through mList. The fragment
 * registers with AttendeeManager, AliasManager and ListInfoManager. Some callbacks are forwarded
 * as messages to UiHandler, while others reload or merge the list directly. Pull-to-refresh reads
 * device contacts on a worker thread and uploads them. When the page type is not 400, a bottom bar
 * tracks the selected members, and confirming or cancelling notifies SelectBottomManager and
 * finishes the host activity. The selection and invite helpers change flags in mList in place and
 * then push the list back to the adapter.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.config.AppConfig;
import com.iqiyi.openqiju.database.dao.ContactDaoManager;
import com.iqiyi.openqiju.listener.AliasUpdateListener;
import com.iqiyi.openqiju.listener.ContactStatusListener;
import com.iqiyi.openqiju.listener.ListInfoStatusListener;
import com.iqiyi.openqiju.manager.AliasManager;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.ListInfoManager;
import com.iqiyi.openqiju.manager.SelectBottomManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.ui.adapter.ContactAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.ui.widget.MemberSelectBottomView;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.IPullRefresh;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.PullRefreshLayout;
import com.iqiyi.openqiju.ui.widget.quicksidebar.QuickSideBarView;
import com.iqiyi.openqiju.ui.widget.quicksidebar.listener.QuickSideBarTouchListener;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 通讯录
 */
public class PhoneBookListFragment extends BaseFragment implements View.OnClickListener, AliasUpdateListener, ContactStatusListener, ListInfoStatusListener<Contact>, MemberSelectBottomView.OnSelectListener, QuickSideBarTouchListener {
    private static final String TAG = "PhoneBookListFragment";

    /**
     * Message codes handled by UiHandler: MSG_NO_PERM (300001), MSG_INIT_DATA (300002),
     * MSG_REFRESH_LIST (300003) and MSG_SET_REFRESHING (300004).
     */
    private final static int MSG_INIT_DATA = 300002;
    private final static int MSG_REFRESH_LIST = 300003;
    private final static int MSG_SET_REFRESHING = 300004;
    private final static int MSG_NO_PERM = 300001;

    /**
     * refreshList with replace=true swaps this for the caller's list. After the first full load it
     * is whatever list the DAO returned, not necessarily this copy-on-write instance.
     */
    private List<ContactInfo> mList = new CopyOnWriteArrayList<>();

    private ContactAdapter<ContactInfo> mAdapter;

    RelativeLayout mrlCenter;
    private StickyListHeadersListView mLvContacts;

    private QuickSideBarView mQuickSideBar;
    /**
     * Maps a section letter to its first row position in the sorted mList. It stays null until
     * initQuickSideBar runs, and the side bar stays hidden until then.
     */
    private Map<String, Integer> mLetterMap;

    private TextView mTvOpenContacts;
    private TextView mTvLackContactsPerm;

    // 页面类型，来自参数 phoneBookPageType，默认 400
    private int mSelectMemberFromType = 400;

    /**
     * Created with the no-argument Handler constructor in onCreateView, so it is bound to the main
     * thread's looper; view changes triggered by callbacks run there.
     */
    private UiHandler uiHandler;

    private MemberSelectBottomView mRlBottom;
    private PullRefreshLayout mPullRefreshLayout;

    /**
     * Set only when no user ids are known yet. Each UiHandler message dismisses it if present.
     */
    private BaseProgressDialog mProgressDialog = null;

    /**
     * onAttach runs before onActivityCreated, so every register and unregister call uses the key
     * "PhoneBookListFragment-Normal".
     */
    private String mTagAppended;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        uiHandler = new UiHandler();

        View view = inflater.inflate(R.layout.frag_phone_book_list, container, false);

        // Views and the adapter are set up before the permission request, so the list can fill
        // from the DAO right away.
        initViews(view);
        requestPermission();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same keys are passed to unregisterListener in onDestroy. AliasManager takes no key,
        // so it tracks only one listener.
        AttendeeManager.getInstance().registerListener(TAG + mTagAppended, this);
        AliasManager.getInstance().registerListener(this);
        ListInfoManager.getInstance().registerListener(TAG + mTagAppended, this);

        // With no known user ids, a non-cancelable loading dialog is shown and a contact sync is
        // started. Otherwise only the pull-refresh spinner is shown.
        if (UserInfoManager.getInstance().getUserIdsByName().size() == 0) {
            mProgressDialog = BaseProgressDialog.show(getActivity(), null, getString(R.string.qiju_hint_loading), false);
            ShareUtils.syncContacts(getActivity());
        } else {
            mPullRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mTagAppended = "-Normal";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pushes mList back to the adapter on resume, so flags changed while paused are shown; an
        // empty list is skipped.
        if (mList.size() > 0) {
            mAdapter.setContacts(mList);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AttendeeManager.getInstance().unregisterListener(TAG + mTagAppended);
        AliasManager.getInstance().unregisterListener();
        ListInfoManager.getInstance().unregisterListener(TAG + mTagAppended);
    }

    private void requestPermission() {
        // Below Android M nothing is requested. Request code 1 asks for both read and write
        // contact access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                    1);
        }
    }

    private void initViews(View view) {
        if (getArguments() != null) {
            // Missing arguments, or a missing key, keep the default 400. Any other value turns on
            // the bottom selection bar below.
            mSelectMemberFromType = getArguments().getInt("phoneBookPageType", 400);
        }

        mrlCenter = (RelativeLayout) view.findViewById(R.id.rl_center);
        mTvOpenContacts = (TextView) view.findViewById(R.id.tv_open_contacts);
        mTvLackContactsPerm = (TextView) view.findViewById(R.id.tv_lack_contacts_perm);
        mPullRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.pull_refresh_unbound);
        mLvContacts = (StickyListHeadersListView) view.findViewById(R.id.lv_contacts);
        mQuickSideBar = (QuickSideBarView) view.findViewById(R.id.quick_sidebar);
        mRlBottom = (MemberSelectBottomView) view.findViewById(R.id.rl_bottom);

        mTvOpenContacts.setOnClickListener(this);
        mQuickSideBar.setOnQuickSideBarTouchListener(this);
        mQuickSideBar.setVisibility(View.GONE);
        if (mSelectMemberFromType != 400) {
            mRlBottom.setViewType(4);
            // The bar is pre-filled with the active users, and it stays visible only if that
            // leaves a selection.
            mRlBottom.addMembers(UserInfoManager.getInstance().getActiveUsers());
            setBottomViewVisiable(mRlBottom.hasSelection());
            mRlBottom.setListener(PhoneBookListFragment.this);
        }

        // The adapter must exist before initHasPermView, because initData can call refreshList
        // right away.
        initContactAdapter();
        initRefresh();

        initHasPermView();
    }

    private void setBottomViewVisiable(boolean flag) {
        if (flag) {
            mRlBottom.setVisibility(View.VISIBLE);
        } else {
            mRlBottom.setVisibility(View.GONE);
        }
    }

    private void initRefresh() {
        // The pull handler starts a plain Thread that reads device contacts and uploads them only
        // when at least one is found. It never stops the spinner itself.
        mPullRefreshLayout.setOnRefreshListener(new IPullRefresh.PullRefreshListener() {
            @Override
            public void onRefreshComplete() {
            }

            @Override
            public void onRefresh(IPullRefresh pullRefreshProxy) {
                new Thread() {
                    @Override
                    public void run() {
                        HashMap<String, String> userPhoneMap = ShareUtils.readContacts(getActivity());
                        if (userPhoneMap.size() > 0) {
                            ShareUtils.uploadContacts(getActivity(), userPhoneMap);
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Hides the list, the refresh layout and the side bar, shows the two permission texts, and
     * stops the spinner.
     */
    private void initNoPermView() {
        mPullRefreshLayout.setVisibility(View.GONE);
        mLvContacts.setVisibility(View.GONE);
        mTvOpenContacts.setVisibility(View.VISIBLE);
        mTvLackContactsPerm.setVisibility(View.VISIBLE);
        mPullRefreshLayout.setRefreshing(false);
        mPullRefreshLayout.setVisibility(View.GONE);
        mQuickSideBar.setVisibility(View.GONE);
    }

    /**
     * Starts in the has-permission state; a later MSG_NO_PERM switches to the no-permission view.
     */
    private void initHasPermView() {
        mTvOpenContacts.setVisibility(View.GONE);
        mTvLackContactsPerm.setVisibility(View.GONE);

        initData();
    }

    /**
     * 按 uids 删除
     */
    private void deleteFriendsOnServer(List<ContactInfo> members) {
        // Joins ids with commas and removes the trailing one, so ids 12 and 34 give "12,34".
        // members must be non-empty: with none, deleteCharAt(-1) throws. The server's answer is
        // only logged.
        StringBuilder sb = new StringBuilder();
        for (ContactInfo mem : members) {
            sb.append(mem.getUserId());
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        final String uids = sb.toString();
        ContactApi.deleteFriends(getContext(), QijuApp.getCurrentUser().getUserId(),
                QijuApp.getCurrentUser().getToken(), QijuApp.getDeviceId_2(), uids,
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object obj) {
                        Boolean success = (Boolean) obj;
                        handleDeleteResult(context, success);
                    }

                    public void handleDeleteResult(Context context, Boolean isSuccess) {
                        LogUtil.i(TAG, "Successfully deleted friends on server by uids: " + uids);
                    }

                    @Override
                    public void uiCallbackError(Context context, String errno, String msg) {
                        LogUtil.e(TAG, "fail to delete friends on server by uids: "
                                + uids + " error code: " + errno + " msg:" + msg);
                    }
                });
    }

    private void initData() {
        // Nothing loads when contacts are disabled in AppConfig. An empty DAO result leaves mList
        // unchanged and only ensures the adapter exists.
        if (AppConfig.isContactsEnabled(QijuApp.getAppContext())) {
            List<ContactInfo> contactList = ContactDaoManager.contactDao.getAll();
            if (contactList != null && contactList.size() > 0) {
                refreshList(contactList, true);
            } else {
                if (mAdapter == null) {
                    initContactAdapter();
                }
            }
        }
    }

    private void initContactAdapter() {
        // Item edit adds the contact to AttendeeManager, and cancel removes it; the list flags
        // change later through the listener callbacks.
        mAdapter = new ContactAdapter<>(getActivity(),
                mrlCenter, new ItemActionCallback() {
            @Override
            public void onItemEdit(Contact contact) {
                AttendeeManager.getInstance().addContact(contact);
            }

            @Override
            public void onItemCancel(Contact contact) {
                AttendeeManager.getInstance().removeContact(contact);
            }
        });
        // Type 401 maps to adapter view type 3 and 400 to type 4. Any other page type keeps the
        // adapter's default view type.
        if (mSelectMemberFromType == 401) {
            mAdapter.setViewType(3);
        } else if (mSelectMemberFromType == 400) {
            mAdapter.setViewType(4);
        }

        mLvContacts.setAdapter(mAdapter);
    }

    private void initQuickSideBar(List<ContactInfo> contacts) {
        // Must run on the already sorted list, so each letter maps to the row position it actually
        // has in the adapter.
        mLetterMap = ShareUtils.buildLetterMap(contacts);
        mQuickSideBar.setLetters(ShareUtils.buildLetters(mLetterMap));
        mQuickSideBar.setVisibility(View.VISIBLE);
    }

    /**
     * Either replaces mList or merges into it, then reapplies statuses, re-sorts, rebuilds the
     * letter index and pushes the result to the adapter.
     */
    private void refreshList(List<ContactInfo> contacts, boolean replace) {
        if (mAdapter == null) {
            initContactAdapter();
        }

        if (replace) {
            mList = contacts;
            // 去除自己
            for (Iterator<ContactInfo> it = mList.iterator(); it.hasNext(); ) {
                ContactInfo contactInfo = it.next();
                // Only positive ids are compared, so an entry with a zero or negative id is never
                // removed as the current user.
                if (contactInfo.getUserId() > 0 && contactInfo.getUserId() == QijuApp.getCurrentUser().getUserId()) {
                    it.remove();
                }
            }
        } else {
            // Merge mode only updates userId on existing rows, using the first incoming contact
            // with an equal phone string. For example, row phone "A" with id -1 and incoming phone
            // "A" with id 42 gives the row id 42. Incoming contacts with no match are not added.
            for (int i = 0; i < mList.size(); i++) {
                for (int j = 0; j < contacts.size(); j++) {
                    if (mList.get(i).getPhone().equals(contacts.get(j).getPhone())) {
                        mList.get(i).setUserId(contacts.get(j).getUserId());
                        break;
                    }
                }
            }
        }
        // 检测原有状态
        UserInfoManager.getInstance().applyStatusToAll(mList);
        // 重新调整 contacts 的顺序
        Collections.sort(mList, new ContactInfo.ContactInfoComparator());
        // 初始化字母栏
        initQuickSideBar(mList);
        // 设置给 list
        mAdapter.setContacts(mList);
    }

    /**
     * Opens this app's system settings page in a new task. SDK 9 and above use the
     * application-details action with a package URI, while older versions open InstalledAppDetails
     * by class name.
     */
    private void getAppDetailSettingIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getContext().getPackageName());
        }
        startActivity(intent);
    }

    @Override
    public void onLetterTouching(boolean touching) {
    }

    @Override
    public void onLetterChanged(String letter, int position, float y) {
        // Letters with no rows are ignored, so touching them does not scroll the list.
        if (mLetterMap.containsKey(letter)) {
            mLvContacts.setSelection(mLetterMap.get(letter));
        }
    }

    @Override
    public void onCancel() {
        // SelectBottomManager is notified before the host activity finishes, for both cancel and
        // confirm.
        SelectBottomManager.getInstance().notifyCancelSelect();
        getActivity().finish();
    }

    @Override
    public void onConfirm() {
        SelectBottomManager.getInstance().notifyConfirmSelect();
        getActivity().finish();
    }

    @Override
    public void onUpdate(String phoneNum, long userId) {
        // Any alias update reloads the whole list from the DAO; phoneNum and userId are not used.
        initData();
    }

    @Override
    public void onSelect(Contact contact) {
        // mList is updated first, then the bar; the bar shows only while it holds a selection.
        refreshContactListSelection(mList, contact);
        mRlBottom.addMember(contact);
        setBottomViewVisiable(mRlBottom.hasSelection());
    }

    @Override
    public void onUnSelect(Contact contact) {
        refreshContactListSelection(mList, contact);
        mRlBottom.removeMember(contact);
        setBottomViewVisiable(mRlBottom.hasSelection());
    }

    @Override
    public void onInvited(Contact contact) {
        // Null contacts are ignored. An invited contact leaves the bottom selection and is marked
        // invited in the list, while its selected flag is kept.
        if (contact != null) {
            mRlBottom.removeMember(contact);
            setBottomViewVisiable(mRlBottom.hasSelection());
            refreshContactListInvited(mList, contact);
        }
    }

    @Override
    public void onUnInvited(Contact contact) {
        if (contact != null) {
            mRlBottom.removeMember(contact);
            setBottomViewVisiable(mRlBottom.hasSelection());
            // Un-inviting clears both the selected and the invited flags on matching rows.
            refreshContactListUnInvited(mList, contact);
        }
    }

    @Override
    public void onClearAllSelect() {
        resetContactListSelection(mList);
        mRlBottom.clearSelection();
        setBottomViewVisiable(false);
    }

    @Override
    public void onStatusChange(List<Contact> contacts) {
        // Returns on an empty list or one whose first element is not a ContactInfo. Otherwise
        // every element is cast, so the list must hold only ContactInfo items, and it is merged
        // without replacing mList.
        if (contacts.size() == 0 || !(contacts.get(0) instanceof ContactInfo)) {
            return;
        }

        List<ContactInfo> contactList = new ArrayList<>();
        for (Contact contact : contacts) {
            contactList.add((ContactInfo) contact);
        }

        refreshList(contactList, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * A negative userId marks an unregistered contact, which is matched by phone ignoring case;
     * others are matched by userId. Every matching row is updated, not only the first. These
     * helpers lock on the fragment.
     */
    synchronized private void refreshContactListSelection(List<ContactInfo> list, Contact contact) {
        for (int i = 0; i < list.size(); i++) {
            if (contact.getUserId() < 0) {
                // 未注册用户通过电话号判断
                if (list.get(i).getPhone().equalsIgnoreCase(contact.getPhone())) {
                    list.get(i).setSelected(contact.isSelected());
                }
            } else {
                if (list.get(i).getUserId() == contact.getUserId()) {
                    list.get(i).setSelected(contact.isSelected());
                }
            }
        }
        mAdapter.setContacts(list);
    }

    synchronized private void refreshContactListInvited(List<ContactInfo> list, Contact contact) {
        for (int i = 0; i < list.size(); i++) {
            if (contact.getUserId() < 0) {
                if (list.get(i).getPhone().equalsIgnoreCase(contact.getPhone())) {
                    list.get(i).setInvited(true);
                }
            } else {
                if (list.get(i).getUserId() == contact.getUserId()) {
                    list.get(i).setInvited(true);
                }
            }
        }
        mAdapter.setContacts(list);
    }

    synchronized private void refreshContactListUnInvited(List<ContactInfo> list, Contact contact) {
        for (int i = 0; i < list.size(); i++) {
            if (contact.getUserId() < 0) {
                // 未注册用户通过电话号判断
                if (list.get(i).getPhone().equalsIgnoreCase(contact.getPhone())) {
                    list.get(i).setSelected(false);
                    list.get(i).setInvited(false);
                }
            } else {
                if (list.get(i).getUserId() == contact.getUserId()) {
                    list.get(i).setSelected(false);
                    list.get(i).setInvited(false);
                }
            }
        }
        mAdapter.setContacts(list);
    }

    /**
     * Clears both flags on every row, then pushes the list once.
     */
    synchronized private void resetContactListSelection(List<ContactInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(false);
            list.get(i).setInvited(false);
        }
        mAdapter.setContacts(list);
    }

    /**
     * Funnels callbacks that may come from other threads onto the main looper before they touch
     * views. Every case dismisses the loading dialog first.
     */
    private class UiHandler extends Handler {
        public UiHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_NO_PERM: {
                    // The no-permission switch runs 500 ms later on a new Handler bound to the
                    // same looper.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            initNoPermView();
                        }
                    }, 500);
                }
                break;
                case MSG_INIT_DATA:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    initData();

                    break;
                case MSG_REFRESH_LIST: {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    @SuppressWarnings("unchecked")
                    List<ContactInfo> contacts = (List<ContactInfo>) msg.obj;
                    // msg.obj must be a List of ContactInfo; it fully replaces mList.
                    refreshList(contacts, true);
                }
                break;
                case MSG_SET_REFRESHING:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // arg1 of 1 means refreshing; any other value stops the spinner.
                    mPullRefreshLayout.setRefreshing(msg.arg1 == 1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onNoPermission() {
        uiHandler.sendEmptyMessage(MSG_NO_PERM);
    }

    @Override
    public void onContactStatusSynced() {
        uiHandler.sendEmptyMessage(MSG_INIT_DATA);
    }

    @Override
    public void onRefreshing(boolean refreshing) {
        // Message.obtain takes a pooled message; the refreshing flag travels as arg1 1 or 0.
        Message msg = Message.obtain();
        msg.arg1 = (refreshing ? 1 : 0);
        msg.what = MSG_SET_REFRESHING;
        uiHandler.sendMessage(msg);
    }
}
