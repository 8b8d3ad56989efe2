/*
 * Shows the user's contacts in a sticky-header list with a letter sidebar. The list is first
 * filled from the contact groups held in memory by UserInfoManager, then from the server 500 ms
 * after each resume and on every pull-to-refresh. Every refresh goes through refreshList, which
 * merges saved phone, email and names, applies statuses, sorts by name, puts a header placeholder
 * at index 0 and hands mList to the adapter. The fragment also registers with AttendeeManager
 * under a random key and mirrors selection and invitation changes into mList. When opened from the
 * call fragment, a long press can delete a contact through ContactApi.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.analytics.event.PeerInfoDao;
import com.iqiyi.openqiju.database.dao.ContactDaoManager;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.listener.ListInfoStatusListener;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo2;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.adapter.ContactAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.BasePromptDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.IPullRefresh;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.PullRefreshLayout;
import com.iqiyi.openqiju.ui.widget.quicksidebar.QuickSideBarView;
import com.iqiyi.openqiju.ui.widget.quicksidebar.listener.QuickSideBarTouchListener;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactListFragment extends BaseFragment implements View.OnClickListener, ListInfoStatusListener<Contact>, QuickSideBarTouchListener {
    private static final String TAG = "ContactListFragment";

    private PullRefreshLayout mPullRefreshLayout;
    private PullRefreshLayout mPullRefreshLayoutErr;
    private StickyListHeadersListView mListView;

    /**
     * Random suffix joined to TAG to form the AttendeeManager listener key; it is kept so that the
     * same key can be unregistered later.
     */
    private String mTagAppended;
    private ContactAdapter<ContactInfo2> mAdapter;
    /**
     * Built by ShareUtils from a list without the header row, so its indices are one lower than
     * adapter positions; onLetterChanged adds 1 to make up for this.
     */
    private Map<String, Integer> mLetterMap;

    private QuickSideBarView mQuickSideBar;


    /**
     * Starts as a CopyOnWriteArrayList, but refreshList replaces it with whatever list it is
     * given, so its type after that depends on the caller. After any refreshList, index 0 holds
     * the header placeholder.
     */
    private List<ContactInfo2> mList = new CopyOnWriteArrayList<>();

    /**
     * Both flags keep these defaults unless the fragment arguments override them in initViews;
     * initContactAdapter reads them to choose the adapter view type.
     */
    private boolean bFromCallFrag = false;
    private int mSelectMemberFromType = 201;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_base_colleague_list, container, false);

        // Order matters here: initViews reads the arguments and finds mListView, which
        // initContactAdapter needs, and initRefresh needs the two refresh layouts.
        initViews(rootView);

        initContactAdapter();

        initRefresh();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();

        // If onActivityCreated runs again for the same instance, the old key is unregistered first
        // so that two registrations do not both receive events.
        if (mTagAppended != null) {
            AttendeeManager.getInstance().unregisterListener(TAG + mTagAppended);
        }
        // Math.random() gives a value in [0, 1), so the suffix runs from 0 to 65535. For example,
        // 0.5 × 65536 = 32768 gives the key "ContactListFragment-32768".
        mTagAppended = "-"  + (int)(Math.random() * (1<<16));
        AttendeeManager.getInstance().registerListener(TAG + mTagAppended, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Delay get data from Server for UI
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchContacts();
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AttendeeManager.getInstance().unregisterListener(TAG + mTagAppended);
    }

    private void initViews(View rootView) {
        // With no arguments, both fields keep their defaults: not from the call fragment, type
        // 201.
        if (getArguments() != null) {
            bFromCallFrag = getArguments().getBoolean("isFromCallFragment", false);
            mSelectMemberFromType = getArguments().getInt("selectMemberActivityType",
                    201);
        }

        mPullRefreshLayoutErr = (PullRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout_err);
        mPullRefreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pullrefresh);
        mListView = (StickyListHeadersListView) rootView.findViewById(R.id.listview);
        mQuickSideBar = (QuickSideBarView) rootView.findViewById(R.id.quick_sidebar);
        mQuickSideBar.setOnQuickSideBarTouchListener(this);
    }

    private void initRefresh() {
        // The list layout and the error layout share one listener, so pulling either one refetches
        // from the server.
        IPullRefresh.PullRefreshListener callBack = new IPullRefresh.PullRefreshListener() {
            @Override
            public void onRefresh(IPullRefresh ref) {
                fetchContacts();
            }

            @Override
            public void onLoadMore() {
                return; //Not support loadMore
            }
        };
        mPullRefreshLayout.setOnRefreshListener(callBack);
        mPullRefreshLayoutErr.setOnRefreshListener(callBack);
    }

    private void initData() {
        // Data from memory is not written back to the database (false); only refreshList(list)
        // with its default true saves to it.
        List<ContactInfo2> listToFresh = getContactFromMap();
        refreshList(listToFresh, false);
    }

    private List<ContactInfo2> getContactFromMap() {
        // refreshList sorts this list and inserts at index 0, so it is given a mutable list of its
        // own rather than the map's values view.
        List<ContactInfo2> contacts = new ArrayList<>();

        Map<Long, ContactInfo2> contactGroups = UserInfoManager.getInstance().getContactGroups();
        for (ContactInfo2 temp : contactGroups.values()) {
            contacts.add(temp);
        }
        return contacts;
    }

    private void fetchContacts() {
        UserInfo userInfo = QijuApp.getUserInfo();
        ContactApi.fetchContactList(getActivity(), userInfo.getUserId(),
                userInfo.getAuthCookie(), new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object resObj) {
                        // The callback hands back an untyped Object, which is cast here to a list
                        // of ContactInfo2.
                        List<ContactInfo2> contactList = (List<ContactInfo2>) resObj;

                        handleContacts(context, contactList);
                    }

                    // Server results go through the saving overload, and both spinners are stopped
                    // whichever layout started the refresh.
                    public void handleContacts(Context context, List<ContactInfo2> contactList) {
                        refreshList(contactList);

                        mPullRefreshLayout.setRefreshing(false);
                        mPullRefreshLayoutErr.setRefreshing(false);
                    }

                    @Override
                    public void uiCallbackError(Context context, String errorCode, String errorStr) {
                        mPullRefreshLayout.setRefreshing(false);
                        mPullRefreshLayoutErr.setRefreshing(false);
                    }
                });
    }

    /**
     * Saving overload, used for server results and for status-change lists.
     */
    private void refreshList(List<ContactInfo2> listToFresh) {
        refreshList(listToFresh, true);
    }

    private void refreshList(final List<ContactInfo2> list, boolean bSaveToDb) {
        UserInfoManager.getInstance().replaceContactGroups(list);
        // Non-empty phone and email values from PeerNameUtils override the incoming ones, and
        // empty saved values leave the incoming ones in place; names are always copied from any
        // saved contact that is found.
        for (int i = 0; i < list.size(); i++) {
            Contact contact = list.get(i);
            Contact contactSave = PeerNameUtils.getContact(contact.getUserId());
            if (contactSave != null) {
                if (!TextUtils.isEmpty(contactSave.getPhone())) {
                    contact.setPhone(contactSave.getPhone());
                }
                if (!TextUtils.isEmpty(contactSave.getEmail())) {
                    contact.setEmail(contactSave.getEmail());
                }
                contact.copyNamesFrom(contactSave);
            }
        }
        UserInfoManager.getInstance().applyStatusToAll(list);

        // mList now aliases the caller's list, so the sort and the header insertion below change
        // that list too.
        mList = list;

        if (mList.size() > 0) {
            if (bSaveToDb) {
                // The thread stores a copy: the list itself is sorted and gets the header row below
                // while the thread may still be reading it.
                final List<ContactInfo2> saved = new ArrayList<>(list);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole stored table is replaced: every row is deleted first, then the
                        // new set is saved.
                        PeerInfoDao.deleteAll();
                        PeerInfoDao.saveAll(saved);
                    }
                }).start();
            }

            // The else branch only hides the sidebar; it does not change which refresh layout is
            // visible.
            mPullRefreshLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayoutErr.setVisibility(View.GONE);

            mQuickSideBar.setVisibility(View.VISIBLE);
            // Sorted only when the list is non-empty, and before the sidebar and the header are
            // set up, so letter indices match the sorted order.
            Collections.sort(mList, new ContactInfo2.NameComparator());
        } else {
            mQuickSideBar.setVisibility(View.GONE);
        }

        // Runs before the header is inserted, so the letter map indexes contacts without the
        // header row.
        initQuickSideBar(mList);
        //add GeneralHeaderView
        ContactInfo2 contact = new ContactInfo2();
        // The placeholder is marked only by this user tag. It is added even to an empty list, so
        // the adapter always gets at least one entry.
        contact.setUserTag("GeneralHeaderView");
        mList.add(0, contact);
        mAdapter.setContacts(mList);
    }

    private void showNoResult() {
        mPullRefreshLayout.setVisibility(View.GONE);
        mPullRefreshLayoutErr.setVisibility(View.VISIBLE);
    }

    private void initContactAdapter() {
        // Checking and unchecking an item add or remove that contact through AttendeeManager, the
        // same manager this fragment listens to.
        mAdapter = new ContactAdapter<ContactInfo2>(getActivity(), new ItemActionCallback() {
            @Override
            public void onItemEdit(Contact contact) {
                AttendeeManager.getInstance().addAttendee(contact);
            }
            @Override
            public void onItemCancel(Contact contact) {
                AttendeeManager.getInstance().removeAttendee(contact);
            }
        }, new ContactAdapter.ItemLongClickListener() {

            @Override
            public void onItemLongClick(View view, long userId) {
                //Deleting is only allowed when opened from the call fragment
                if (!ContactListFragment.this.bFromCallFrag)
                    return;

                ContactListFragment.this.showDeleteDialog(userId);
            }
        });


        // From the call fragment the view type is 1; otherwise type 200 gives 3. Any other type,
        // such as the default 201, leaves the adapter's own view type.
        if (bFromCallFrag) {
            mAdapter.setViewType(1);
        } else if (mSelectMemberFromType == 200) {
            mAdapter.setViewType(3);
        }

        mListView.setAdapter(mAdapter);
    }

    /**
     * ShowQuick Bar
     * @param listToFresh
     */
    private void initQuickSideBar(List<ContactInfo2> listToFresh) {
        // The letters come from the map just built, so the sidebar shows the letters found in the
        // given list.
        mLetterMap = ShareUtils.buildLetterMap(listToFresh);
        String[] letters = ShareUtils.buildLetters(mLetterMap);

        mQuickSideBar.setLetters(letters);
    }

    private void showDeleteDialog(final long userId) {
        // The dialog cannot be dismissed by back or an outside tap; only the delete button calls
        // deleteContact, and both buttons close it.
        new ConfirmDialog.ConfirmDialogBuilder(getActivity())
                .setTitle(getContext().getResources().getString(R.string.qiju_hint_confirm))
                .setMessage(getContext().getResources().getString(R.string.qiju_hint_delete_contact_msg))
                .setCancelable(false)
                .setPositiveButton(getContext().getResources().getString(R.string.qiju_hint_delete_record_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        deleteContact(userId);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getContext().getResources().getString(R.string.qiju_hint_delete_record_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /**
     * Delete Contact
     */
    private void deleteContact(final long userId) {
        // A loading dialog is shown before the request and dismissed in both the success and the
        // error callback.
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(getActivity(), null,
                getResources().getString(R.string.qiju_hint_loading), false);

        UserInfo userInfo = QijuApp.getUserInfo();
        ContactApi.deleteContact(getActivity(), userInfo.getUserId(),
                userInfo.getAuthCookie(), userId, new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object resObj) {
                        Contact res = (Contact)resObj;

                        handleDeleted(context, res);
                    }
                    public void handleDeleted(Context context, Contact res){
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        showDelete(userId);
                    }

                    @Override
                    public void uiCallbackError(Context context, String errorCode, String errorStr) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Error code "254" is handled exactly like success, so the contact is
                        // still removed locally. Any other code shows the text ErrorMessages gives
                        // for it.
                        if ("254".equalsIgnoreCase(errorCode)) {
                            showDelete(userId);
                        } else {
                            ToastManager.show(ErrorMessages.getErrorMessage(errorCode),
                                    0);
                        }
                    }
                });
    }

    /**
     * Linear scan that removes only the first entry with a matching user id. It does nothing when
     * no entry matches.
     */
    private void removeByUserId(long userId) {
        int index = -1;

        for (int i = 0; i < mList.size(); i++) {
            if (userId == mList.get(i).getUserId()) {
                index = i;
                break;
            }
        } ;

        if (index >= 0) {
            mList.remove(index);
        }
    }

    /**
     * Remove Contact
     *
     * @param userId
     */
    private void showDelete(final long userId) {
        // The prompt closes itself after 1500 ms, while the list and store updates below run at
        // once without waiting for it.
        final BasePromptDialog promptDialog = BasePromptDialog.show(getActivity(),
                getResources().getString(R.string.qiju_hint_prompt_deleted), true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (promptDialog != null) {
                    promptDialog.dismiss();
                }
            }
        }, 1500);
        removeByUserId(userId);
        mAdapter.setContacts(mList);

        // The sidebar is rebuilt from a copy without the header, which refreshList always puts at
        // index 0, so letter indices stay one lower than list positions.
        ArrayList<ContactInfo2> temp = new ArrayList<>();
        temp.addAll(mList);
        //remove GeneralHeaderView
        temp.remove(0);

        initQuickSideBar(temp);

        // Local state is brought in line with the deletion: the database contact is updated with
        // false and the current time, and the group flag and contact group are cleared in
        // UserInfoManager.
        ContactDaoManager.contactDao.updateQijuContact(QijuApp.getUserInfo().getUserId(), userId,
                false, System.currentTimeMillis());
        UserInfoManager.getInstance().setGroupFlag(userId, false);
        UserInfoManager.getInstance().removeContactGroup(userId);
    }

    /**
     * User Check status changed
     *
     * @param contact
     */
    @Override
    public void onSelect(Contact contact) {
        // Selecting and unselecting both copy contact.isSelected() onto every matching entry.
        refreshUserListSelection(mList, contact);
    }

    /**
     * User Check status changed
     *
     * @param contact
     */
    @Override
    public void onUnSelect(Contact contact) {
        refreshUserListSelection(mList, contact);
    }

    @Override
    public void onInvited(Contact contact) {
        // Invited marks matching entries as invited; uninvited clears both selected and invited.
        refreshUserListInvited(mList, contact);
    }

    @Override
    public void onUnInvited(Contact contact) {
        refreshUserListUnInvited(mList, contact);
    }

    @Override
    public void onClearAllSelect() {
        // Local flags are cleared at once, then the list is reloaded from the server after 2000
        // ms.
        resetUserListSelection(mList);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                fetchContacts();
            }
        }, 2000);
    }

    /**
     * User online or offline change
     *
     * @param reqList
     */
    @Override
    public void onStatusChange(List<Contact> reqList) {
        /***
         * NOTICE: just update the user online status and Map, and partial user status not update.
         */
        if (reqList.size() == 0 || !(reqList.get(0) instanceof UserInfo)) {
            return;
        }

        List<ContactInfo2> contacts = new ArrayList<>();

        for (Contact contact : reqList) {
            contacts.add(new ContactInfo2(contact));
        }

        refreshList(contacts);//refresh ui list
    }

    /**
     * Synchronized on the fragment; every entry with a matching user id is updated, not just the
     * first, and the adapter is then given the list again.
     */
    private synchronized void refreshUserListSelection(List<ContactInfo2> list, Contact contact) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUserId() == contact.getUserId()) {
                list.get(i).setSelected(contact.isSelected());
            }
        }

        mAdapter.setContacts(list);
    }

    private synchronized void resetUserListSelection(List<ContactInfo2> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(false);
            list.get(i).setInvited(false);
        }

        mAdapter.setContacts(list);
    }

    private synchronized void refreshUserListInvited(List<ContactInfo2> list, Contact contact) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUserId() == contact.getUserId()) {
                list.get(i).setInvited(true);
            }
        }

        mAdapter.setContacts(list);
    }

    private synchronized void refreshUserListUnInvited(List<ContactInfo2> list, Contact contact) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUserId() == contact.getUserId()) {
                list.get(i).setSelected(false);
                list.get(i).setInvited(false);
            }
        }

        mAdapter.setContacts(list);
    }

    @Override
    public void onLetterChanged(String letter, int position, float y) {
        // The guard skips letters not in the map. If the map gives "B" → 3, the list selects
        // position 4 because of the header row.
        if (mLetterMap.containsKey(letter)) {
            mListView.setSelection(mLetterMap.get(letter) + 1);
        }
    }

    @Override
    public void onLetterTouching(boolean touching) {
    }

    @Override
    protected List<String> getCancelledRequestTag() {
        List<String> tags = new ArrayList<>();
        tags.add("getContacts");
        return tags;
    }

}
