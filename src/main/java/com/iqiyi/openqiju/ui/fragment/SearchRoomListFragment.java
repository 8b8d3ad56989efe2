/*
 * Shows the rooms that match a search keyword, sorted with RoomInfo.InitialComparator, or a
 * no-data panel naming the keyword. setRoomList runs each list through ContactApi.prepareRoomList
 * and UserInfoManager status updates before storing it. Like the history fragment, it only stores
 * the list until initViews has built the views. Item edit and cancel callbacks add or remove the
 * contact in AttendeeManager, then finish the activity. The "isFromCallFragment" argument switches
 * the adapter to view type 1.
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
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.ui.adapter.RoomListAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchRoomListFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "SearchColleagueListFragment";

    private RelativeLayout mRlNoData;
    private TextView mNoDataText;
    private ListView mListView;
    private RoomListAdapter mAdapter;

    //全量Data
    private List<RoomInfo> mList = new CopyOnWriteArrayList<>();

    private String mSearchKeyWord = "";

    private boolean bIsInit = false;
    /**
     * Read from the fragment arguments in initViews; stays false when there are no arguments or
     * the key is absent.
     */
    private boolean bFromCallFrag = false;

    //协同人点击回调方法
    private ItemActionCallback mItemClickListener = new ItemActionCallback() {
        @Override
        public void onItemEdit(Contact contact) {
            AttendeeManager.getInstance().addAttendee(contact);
            getActivity().finish();
        }

        @Override
        public void onItemCancel(Contact contact) {
            AttendeeManager.getInstance().removeAttendee(contact);
            getActivity().finish();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_base_search_result_list, container, false);

        initViews(view);
        return view;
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
        switch (v.getId()) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Arguments are read first because initContactAdapter uses bFromCallFrag to choose the view
     * type.
     */
    private void initViews(View view) {
        if (null != getArguments()) {
            bFromCallFrag = getArguments().getBoolean("isFromCallFragment", false);
        }
        mRlNoData = (RelativeLayout) view.findViewById(R.id.rl_err);
        mNoDataText = (TextView) view.findViewById(R.id.tv_err);
        mListView = (ListView) view.findViewById(R.id.listview);

        initContactAdapter();
        refreshList();
        bIsInit = true;
    }

    //搜索数据
    public void setRoomList(String key, List<RoomInfo> list) {

        // Preparation and status updates run even before init, so the stored list is already
        // processed when initViews renders it.
        ContactApi.prepareRoomList(list);
        UserInfoManager.getInstance().applyStatusToAll(list);

        mSearchKeyWord = key;
        mList = list;
        if (!bIsInit)
            return;

        refreshList();
    }

    private void refreshList() {
        if (null == mList || mList.size() == 0) {
            showNoResult();
        } else {
            showSearchResult();
            // Sorts mList in place, which is the caller's list object, and repeats on every
            // refresh.
            Collections.sort(mList, new RoomInfo.InitialComparator());
            mAdapter.setRooms(mList);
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
     * A new adapter is built on every call. The unsorted setRooms below is followed at once by
     * refreshList in initViews, which sorts and sets the rooms again.
     */
    private void initContactAdapter() {
        mAdapter = new RoomListAdapter(getActivity(), mItemClickListener);
        mAdapter.setSearchListener(new SelectionCallback() {
            @Override
            public void onSelectionChanged(boolean isCallAction) {
                if (isCallAction)
                    getActivity().finish();

                UIUtils.hideSoftInput(getActivity());
                UserPrefs.saveSearchKeyword(QijuApp.getAppContext(), mSearchKeyWord);
            }
        });

        // Selects view type 1 only when the fragment was opened with isFromCallFragment set.
        if (bFromCallFrag)
            mAdapter.setViewType(1);

        mListView.setAdapter(mAdapter);
        mAdapter.setRooms(mList);
    }
}
