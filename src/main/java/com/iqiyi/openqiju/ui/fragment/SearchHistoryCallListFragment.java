/*
 * Shows the merged call records that match a search keyword, or a no-data panel that names the
 * keyword. Callers push results through setHistoryCallList. Until initViews has run, that method
 * only stores the data, and initViews renders it once the views exist. Tapping a record opens a
 * confirm dialog; on server success the delete removes the record from the in-memory list, the
 * local database and CallListenerManager, then finishes the host activity. Selecting a result
 * through the adapter's search listener hides the keyboard and saves the keyword, and a call
 * action also finishes the activity.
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
import com.iqiyi.openqiju.analytics.event.CallRecordDao;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.manager.CallListenerManager;
import com.iqiyi.openqiju.model.MergedCallRecord;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.adapter.RecordAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchHistoryCallListFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "SearchHistoryCallListFragment";

    private RelativeLayout mRlNoData;
    private TextView mNoDataText;
    private ListView mListView;
    private RecordAdapter mAdapter;

    //全量Data
    private List<MergedCallRecord> mList = new CopyOnWriteArrayList<>();

    /**
     * Keyword of the current results, used in the no-data message and written to preferences when
     * a result is selected.
     */
    private String mSearchKeyWord = "";

    /**
     * Set true only at the end of initViews; before that, refreshList would touch views and an
     * adapter that are still null.
     */
    private boolean bIsInit = false;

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
     * initAdapter must run before refreshList, because refreshList calls into mAdapter; the
     * refresh also renders any list handed in before the view was created.
     */
    private void initViews(View view) {
        mRlNoData = (RelativeLayout) view.findViewById(R.id.rl_err);
        mNoDataText = (TextView) view.findViewById(R.id.tv_err);
        mListView = (ListView) view.findViewById(R.id.listview);
        initAdapter();
        refreshList();
        bIsInit = true;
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
     * The null check keeps one adapter and its listeners across view recreation, while each new
     * ListView still gets it attached below.
     */
    private void initAdapter() {
        if (null == mAdapter) {
            mAdapter = new RecordAdapter(getActivity(), new RecordAdapter.RecordClickListener() {
                @Override
                public void onRecordClick(final View v, MergedCallRecord record) {
                    showDeleteDialog(record);
                }

            });
            mAdapter.setSearchListener(new SelectionCallback() {
                @Override
                public void onSelectionChanged(boolean isCallAction) {
                    // Finishing here does not stop the rest of the callback, so the keyboard is
                    // still hidden and the keyword still saved for call actions.
                    if (isCallAction)
                        getActivity().finish();

                    UIUtils.hideSoftInput(getActivity());
                    UserPrefs.saveSearchKeyword(QijuApp.getAppContext(), mSearchKeyWord);
                }
            });
        }
        mListView.setAdapter(mAdapter);
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its two buttons; only the
     * positive one starts the delete.
     */
    private void showDeleteDialog(final MergedCallRecord record) {
        ConfirmDialog dialog = new ConfirmDialog.ConfirmDialogBuilder(getActivity())
                .setTitle(getContext().getResources().getString(R.string.qiju_hint_confirm))
                .setMessage(getContext().getResources().getString(R.string.qiju_hint_delete_record_msg))
                .setCancelable(false)
                .setPositiveButton(getContext().getResources().getString(R.string.qiju_hint_delete_record_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                SearchHistoryCallListFragment.this.deleteCallRecords(record);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getContext().getResources().getString(R.string.qiju_hint_delete_record_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .create();
        dialog.show();
    }

    /**
     * Sends the record's last timestamp, then its first timestamp, as strings, together with the
     * current user's id and auth cookie; all local cleanup waits for the success callback.
     */
    private void deleteCallRecords(final MergedCallRecord record) {
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(getActivity(), null,
                getResources().getString(R.string.qiju_hint_loading), false);
        final UserInfo userInfo = QijuApp.getUserInfo();
        ContactApi.deleteCallRecords(getActivity(), userInfo.getUserId(), userInfo.getAuthCookie(),
                String.valueOf(record.getLastTimestamp()), String.valueOf(record.getFirstTimestamp()),
                new UIUtils.UIResponseCallback2<Boolean>() {
                    @Override
                    public void uiCallback(Context ctx, Boolean result) {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        // The record leaves the in-memory list first, so the empty check below
                        // sees the list after removal.
                        removeByCallId(record.getCallIds());

                        if (mList.size() == 0) {
                            showNoResult();
                        } else {
                            mAdapter.setRecords(mList);
                        }

                        // Local rows are deleted one by one per id in the record's list, while the
                        // listener manager receives the combined callIds value.
                        for (String callId : record.getCallIdList()) {
                            CallRecordDao.deleteByCallId(userInfo.getUserId(), callId);
                        }
                        CallListenerManager.getInstance().removeCallRecord(record.getCallIds());
                        SearchHistoryCallListFragment.this.getActivity().finish();
                    }

                    @Override
                    public void uiCallbackError(Context ctx, String result, String errorMessage) {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        ToastManager.show(errorMessage, 0);
                    }
                });
    }

    /**
     * Linear search comparing the whole callIds string without regard to case; only the first
     * match is removed. Example: with callIds [A, X, C] and input "x", pos becomes 1 and the X
     * record is removed. With no match, pos stays -1 and nothing changes.
     */
    private void removeByCallId(String callId) {
        int pos = -1;
        for (int i = 0; i < mList.size(); i++) {
            MergedCallRecord record = mList.get(i);
            if (callId.equalsIgnoreCase(record.getCallIds())) {
                pos = i;
                break;
            }
        }
        if (pos >= 0)
            mList.remove(pos);
    }

    //搜索数据
    public void setHistoryCallList(String key, List<MergedCallRecord> list) {
        // mList then refers to the caller's list object itself, so later removals in
        // removeByCallId change that same list.
        mSearchKeyWord = key;
        mList = list;
        // Before the views exist the data is only stored; initViews displays it later.
        if (!bIsInit)
            return;

        refreshList();
    }

    /**
     * A null or empty list shows the no-data panel; otherwise the search key is handed to the
     * adapter before the records.
     */
    private void refreshList() {
        if (null == mList || mList.size() == 0) {
            showNoResult();
        } else {
            showSearchResult();
            mAdapter.setSearchKey(mSearchKeyWord);
            mAdapter.setRecords(mList);
        }
    }
}
