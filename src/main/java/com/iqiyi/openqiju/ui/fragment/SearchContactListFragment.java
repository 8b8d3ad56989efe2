/*
 * Displays contact search results, groups first and members after, in a list or in a no-result
 * panel that names the keyword. setContactList may run before the views exist; it then only stores
 * the list until initViews has built the adapter. The launch arguments choose the adapter view
 * type and decide whether long-pressing an entry offers deletion. A confirmed deletion calls
 * ContactApi. On success, or on error code 254, the contact is removed from mList, the adapter,
 * the contact database and UserInfoManager's group data.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.database.dao.ContactDaoManager;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.adapter.ContactAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchContactListFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = SearchContactListFragment.class.getSimpleName();

    private ListView mListView;
    private RelativeLayout mrlCenter;
    private RelativeLayout mRlNoData;
    private TextView mNoDataText;
    private ContactAdapter<Contact> mAdapter;
    /**
     * Starts as an empty copy-on-write list and is replaced by the combined list built in
     * setContactList.
     */
    private List<Contact> mList = new CopyOnWriteArrayList<Contact>();
    private String mSearchKeyWord = "";

    private boolean bIsInit = false;
    private boolean bFromCallFrag = false;
    /**
     * Read from the selectMemberActivityType argument, with 201 as the default when the argument
     * is absent.
     */
    private int mSelectMemberFromType = 201;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_base_search_result_list, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View rootView) {
        if (getArguments() != null) {
            bFromCallFrag = getArguments().getBoolean("isFromCallFragment", false);
            mSelectMemberFromType = getArguments().getInt("selectMemberActivityType", 201);
        }

        mrlCenter = (RelativeLayout) rootView.findViewById(R.id.rl_center);
        mRlNoData = (RelativeLayout) rootView.findViewById(R.id.rl_err);
        mNoDataText = (TextView) rootView.findViewById(R.id.tv_err);
        mListView = (ListView) rootView.findViewById(R.id.listview);

        initContactAdapter();

        // The adapter already received mList inside initContactAdapter, so this step only chooses
        // which panel is visible.
        if (mList == null || mList.size() == 0) {
            showNoResult();
        } else {
            showSearchResult();
        }

        bIsInit = true;
    }

    /**
     * 设置搜索结果
     * @param keyWord
     * @param groupList
     * @param memberList
     */
    public void setContactList(final String keyWord,
                               List<Contact> groupList,
                               List<Contact> memberList) {
        // Both input lists are sorted in place and then joined. For example, two groups and three
        // members give a list of five entries, with the groups at positions 0 and 1.
        Collections.sort(groupList, new Contact.ContactComparator());
        Collections.sort(memberList, new Contact.ContactComparator());
        // first are groups, later are members
        List<Contact> list = new ArrayList<Contact>();
        list.addAll(groupList);
        list.addAll(memberList);
        for (int i = 0; i < list.size(); i++) {
            Contact contact = list.get(i);
            contact.setNickname(PeerNameUtils.getPeerName(contact.getNickname(), contact.getUserId()));
        }
        // set selection status
        UserInfoManager.getInstance().applyStatusToAll(list);

        mSearchKeyWord = keyWord;
        mList = list;
        // Before initViews has run, only the data is kept; initViews then hands mList to the
        // adapter and picks the panel.
        if (!bIsInit) {
            return;
        }
        if (mList.size() == 0) {
            showNoResult();
        } else {
            showSearchResult();
            mAdapter.setContacts(mList);
        }
    }

    private void showSearchResult() {
        mListView.setVisibility(View.VISIBLE);
        mRlNoData.setVisibility(View.GONE);
    }

    private void showNoResult() {
        mListView.setVisibility(View.GONE);
        mRlNoData.setVisibility(View.VISIBLE);
        mNoDataText.setText(String.format(getString(R.string.qiju_hint_search_nodata), mSearchKeyWord));
    }

    /**
     * Both actions change the attendee in AttendeeManager and then finish the activity, which ends
     * the search screen.
     */
    private ItemActionCallback mItemClickListener = new ItemActionCallback() {
        @Override
        public void onItemEdit(Contact user) {
            AttendeeManager.getInstance().addAttendee(user);
            getActivity().finish();
        }

        @Override
        public void onItemCancel(Contact user) {
            AttendeeManager.getInstance().removeAttendee(user);
            getActivity().finish();
        }

    };

    private void initContactAdapter() {
        mAdapter = new ContactAdapter<Contact>(getActivity(), mrlCenter,
                mItemClickListener,
                new ContactAdapter.ItemLongClickListener() {
                    @Override
                    public void onItemLongClick(View v, long groupId) {
                        // Outside the call-fragment flow a long press does nothing. Inside it, the
                        // pressed id is passed on as the id to delete.
                        if (!bFromCallFrag) {
                            // do not allow deleting
                            return;
                        } else {
                            showDeleteDialog(groupId);
                        }
                    }
                });

        mAdapter.setSearchListener(new SelectionCallback() {
            @Override
            public void onSelectionChanged(boolean picked) {
                if (picked) {
                    getActivity().finish();
                }
                UIUtils.hideSoftKeyboard(getActivity());
                // save search word
                UserPrefs.saveSearchKeyword(QijuApp.getAppContext(),
                        mSearchKeyWord);
            }
        });

        // isFromCallFragment is checked first, so view type 1 takes priority. Type 3 applies only
        // to type 200, and any other value keeps the adapter's default.
        if (bFromCallFrag) {
            mAdapter.setViewType(1);
        } else if (mSelectMemberFromType == 200) {
            mAdapter.setViewType(3);
        }

        mListView.setAdapter(mAdapter);
        mAdapter.setContacts(mList);
    }

    private void showDeleteDialog(final long groupId) {
        // The dialog cannot be cancelled, so the user must answer. The positive button starts
        // deleteContact, and the negative button only closes the dialog.
        ConfirmDialog confirmDialog = new ConfirmDialog
                .ConfirmDialogBuilder(getActivity())
                .setTitle(getContext().getResources().getString(R.string.qiju_hint_confirm))
                .setMessage(getContext().getResources().getString(R.string.qiju_hint_delete_contact_msg))
                .setCancelable(false)
                .setPositiveButton(getContext().getResources().getString(R.string.qiju_hint_delete_record_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteContact(groupId);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getContext().getResources().getString(R.string.qiju_hint_delete_record_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create();
        confirmDialog.show();
    }

    private void deleteContact(final long contactUserId) {
        // A progress dialog is shown during the request and is dismissed first in both callbacks.
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(getActivity(), null,
                getResources().getString(R.string.qiju_hint_loading), false);
        UserInfo myUserInfo = QijuApp.getUserInfo();
        ContactApi.deleteContact(getActivity(),
                myUserInfo.getUserId(),
                myUserInfo.getToken(),
                contactUserId,
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // On success the entry is removed locally and the activity is finished.
                        showDelete(contactUserId);
                        getActivity().finish();
                    }

                    @Override
                    public void uiCallbackError(Context context, String errorCode,
                                                String errorMessage) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Error code 254 gets the same local removal as success but leaves the
                        // activity open. Any other code shows the message that ErrorMessages maps
                        // it to.
                        if ("254".equalsIgnoreCase(errorCode)) {
                            showDelete(contactUserId);
                        } else {
                            ToastManager.show(ErrorMessages.getErrorMessage(errorCode), 0);
                        }
                    }
                });
    }

    /**
     * Finds the first entry whose user id equals the given id and removes it by index. With no
     * match the list is left unchanged, and any later duplicates stay.
     */
    private void removeByUserId(final long groupId) {
        int findIndex = -1;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getUserId() == groupId) {
                findIndex = i;
                break;
            }
        }

        if (findIndex >= 0) {
            mList.remove(findIndex);
        }
    }

    private void showDelete(final long groupId) {
        ToastManager.show(getResources().getString(R.string.qiju_hint_prompt_deleted), 0);
        // refresh list
        removeByUserId(groupId);
        // After the removal, the adapter receives mList itself.
        mAdapter.setContacts(mList);
        List<Contact> cacheList = new ArrayList<Contact>();
        cacheList.addAll(mList);
        if (!cacheList.isEmpty()) {
            cacheList.remove(0);
        }

        // update cache
        ContactDaoManager.contactDao.updateQijuContact(QijuApp.getUserInfo().getUserId(), groupId, false, System.currentTimeMillis());

        // After the database row for this contact is updated with false and the current time in
        // milliseconds, UserInfoManager clears the group flag for this id and removes it from its
        // contact groups.
        UserInfoManager.getInstance().setGroupFlag(groupId, false);
        UserInfoManager.getInstance().removeContactGroup(groupId);
    }
}
