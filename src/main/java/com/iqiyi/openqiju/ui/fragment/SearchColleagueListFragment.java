/*
 * Displays colleague search results in a plain list, or a no-result panel that names the search
 * keyword. Results may arrive through setColleagueList before the view exists; in that case they
 * are only stored, and initViews shows them once the views and adapter are ready. Before display,
 * each name goes through PeerNameUtils, selection state is applied from UserInfoManager, and the
 * list is sorted by user name. Picking or cancelling an entry adds or removes that attendee in
 * AttendeeManager and then closes the hosting activity.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.adapter.ContactAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchColleagueListFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = SearchColleagueListFragment.class.getSimpleName();

    private ListView mListView;
    private RelativeLayout mRlNoData;
    private TextView mNoDataText;
    private ContactAdapter<UserInfo> mAdapter;
    /**
     * Replaced by the list passed to setColleagueList. refreshList then sorts that caller's list
     * in place with UserNameComparator before handing it to the adapter.
     */
    private List<UserInfo> mList = new CopyOnWriteArrayList<UserInfo>();
    private String mSearchKeyWord = "";

    /**
     * Set at the end of initViews. Until then, setColleagueList only stores its data because the
     * views do not exist yet.
     */
    private boolean bIsInit = false;
    private boolean bFromCallFrag = false;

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
        }

        mRlNoData = (RelativeLayout) rootView.findViewById(R.id.rl_err);
        mNoDataText = (TextView) rootView.findViewById(R.id.tv_err);
        mListView = (ListView) rootView.findViewById(R.id.listview);

        initContactAdapter();

        refreshList();

        bIsInit = true;
    }

    /**
     * 设置搜索结果
     * @param keyWord
     * @param list
     */
    public void setColleagueList(final String keyWord,
                                 List<UserInfo> list) {
        // Rewrites each nickname through PeerNameUtils on the given objects themselves, so the
        // caller's contacts change as well.
        for (int i = 0; i < list.size(); i++) {
            Contact contact = list.get(i);
            contact.setNickname(PeerNameUtils.getPeerName(contact.getNickname(), contact.getUserId()));
        }
        UserInfoManager.getInstance().applyStatusToAll(list);

        mSearchKeyWord = keyWord;
        mList = list;
        // Example: a call made before onCreateView stores the keyword and the list, then returns.
        // initViews later calls refreshList and shows them.
        if (!bIsInit) {
            return;
        }
        refreshList();
    }

    private void refreshList() {
        // A null or empty list shows the no-result panel, and the adapter keeps whatever it held
        // before.
        if (mList == null || mList.size() == 0) {
            showNoResult();
        } else {
            showSearchResult();
            // sort
            Collections.sort(mList, new UserInfo.UserNameComparator());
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
        // The keyword is inserted into the string resource with String.format, so the text always
        // names the current search.
        mNoDataText.setText(String.format(getString(R.string.qiju_hint_search_nodata), mSearchKeyWord));
    }

    /**
     * Field initializer. getActivity() is evaluated at click time, when the fragment is attached.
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
        mAdapter = new ContactAdapter<UserInfo>(getActivity(), mItemClickListener);

        mAdapter.setSearchListener(new SelectionCallback() {
            @Override
            public void onSelectionChanged(boolean picked) {
                // The activity is finished only when an item was picked, but the keyboard is
                // hidden and the keyword saved in both cases.
                if (picked) {
                    getActivity().finish();
                }
                UIUtils.hideSoftKeyboard(getActivity());
                // save search word
                UserPrefs.saveSearchKeyword(QijuApp.getAppContext(),
                        mSearchKeyWord);
            }
        });

        if (bFromCallFrag) {
            // View type 4 is used when opened with isFromCallFragment; otherwise the adapter keeps
            // its default type.
            mAdapter.setViewType(4);
        }

        mListView.setAdapter(mAdapter);
    }
}
