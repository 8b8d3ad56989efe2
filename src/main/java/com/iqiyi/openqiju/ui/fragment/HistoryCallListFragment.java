/*
 * Shows the user's call history as merged call records, first from the local call-record store and
 * then from the server. Pull-to-refresh, scrolling to the footer and a confirmed delete all change
 * the list. Every batch passes through refreshList, which merges raw records, splices them into
 * mList, sets the footer and writes the batch back to local storage on a background thread.
 * mCurrentpage and bIsLoading are shared by all request paths: page 0 makes the next response
 * replace the list, and a request made while one is in flight is dropped. Registering with
 * CallListenerManager routes finished calls and deletions to onCallComplete and onDelete.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.analytics.event.CallRecordDao;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.HistoryCallListListener;
import com.iqiyi.openqiju.manager.CallListenerManager;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.MergedCallRecord;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.adapter.RecordAdapter;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.IPullRefresh;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.PullRefreshLayout;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HistoryCallListFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, HistoryCallListListener {
    public static final int LOGIN_TYPE_LOGING = 1;
    public static final int LOGIN_TYPE_SUCCESS = 2;
    public static final int LOGIN_TYPE_FAIL = 3;

    private static final String TAG = "HistoryCallListFragment";
    private ListView mListView;
    private ProgressBar mLoading;
    /**
     * Backs the adapter. It starts as a CopyOnWriteArrayList, but add2List reassigns it to the
     * plain ArrayList built by mergeRecordList, so after the first batch it is no longer
     * copy-on-write.
     */
    private List<MergedCallRecord> mList = new CopyOnWriteArrayList<MergedCallRecord>();
    private PullRefreshLayout mPullRefreshLayout;
    private PullRefreshLayout mPullRefreshLayoutErr;
    private TextView mFooterText;
    private View mFooterView;
    /**
     * Counts completed query responses since the last reset. While it is 0, the next response
     * (success or error) clears mList before adding, so the batch replaces the list instead of
     * extending it.
     */
    private int mCurrentpage = 0;
    private final int mPageSize = 20;
    private final int mMaxPageSize = -1;
    private final int mRecordType = -1;
    // 最后可见条目的索引
    private int mLastVisibleIndex = 0;
    private RecordAdapter mAdapter;
    /**
     * Set just before a server query and cleared in both of its callbacks. While true,
     * getHistoryRecords returns at once, so scroll events that fire repeatedly cannot stack up
     * duplicate page requests.
     */
    boolean bIsLoading = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater
                .inflate(R.layout.frag_history_chat_list, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering under TAG pairs with the unregister in onDestroy. Registration happens
        // before initData, so a call that completes during the first load is already delivered to
        // onCallComplete.
        CallListenerManager.getInstance().register(TAG, this);
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows the adapter already holds when the fragment returns to the foreground; with
        // an empty list there is nothing to redraw.
        if (mList.size() > 0)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    // implements OnScrollListener
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallListenerManager.getInstance().unregister(TAG);
    }

    private void initViews(View view) {
        mPullRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.pull_refresh);
        mListView = (ListView) view.findViewById(R.id.listview);
        mPullRefreshLayoutErr = (PullRefreshLayout) view.findViewById(R.id.pull_refresh_layout_err);
        mListView.setOnScrollListener(this);
        initRefresh();
        // The footer is added before initAdapter calls setAdapter, which older Android list views
        // require. mFooterView and mLoading must exist before any refresh or scroll callback reads
        // them.
        initFooter();
        initAdapter();
    }

    private void showDeleteDialog(final MergedCallRecord record) {
        // The dialog is not cancelable, so it closes only through one of its two buttons. Only the
        // positive button starts the server delete.
        new ConfirmDialog.ConfirmDialogBuilder(getActivity())
                .setTitle(getContext().getResources()
                        .getString(R.string.qiju_hint_confirm))
                .setMessage(getContext().getResources()
                        .getString(R.string.qiju_hint_delete_record_msg))
                .setCancelable(false)
                .setPositiveButton(getContext().getResources()
                        .getString(R.string.qiju_hint_delete_record_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                deleteCallRecords(record);
                                dialog.cancel();
                            }

                        })
                .setNegativeButton(getContext().getResources()
                        .getString(R.string.qiju_hint_delete_record_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        }).create().show();
    }

    private void initRefresh() {
        // One listener serves both the list layout and the empty-state layout, so pulling on the
        // empty view retries the same first-page query.
        IPullRefresh.PullRefreshListener listener = new IPullRefresh.PullRefreshListener() {

            @Override
            public void onRefresh(IPullRefresh pullRefreshLayout) {
                // Resetting to page 0 makes the response clear mList. The footer is shown again in
                // case it was hidden.
                mCurrentpage = 0;
                mFooterView.setVisibility(View.VISIBLE);
                getHistoryRecords(false, 0, mRecordType, mPageSize, 0);
            }

            @Override
            public void onLoadMore() {
            }

        };
        mPullRefreshLayout.setOnRefreshListener(listener);
        mPullRefreshLayoutErr.setOnRefreshListener(listener);
    }

    private void initData() {
        // The first local page (skip 0, 20 rows) is merged and shown at once so the list is not
        // blank while the server query runs. Its response will then replace these rows, because
        // mCurrentpage is 0.
        List<MergedCallRecord> tmpList = ShareUtils.mergeRecords(getLocalData(0, mPageSize));
        if (tmpList != null && tmpList.size() > 0) {
            mList.addAll(tmpList);
            mAdapter.setRecords(mList);
        }
        mCurrentpage = 0;
        getHistoryRecords(false, 0, mRecordType, mPageSize, 0);
    }

    private List<CallRecord> getLocalData(int skip, int count) {
        long userId = UserPrefs.getUserId(QijuApp.getAppContext());
        // Reads a page of stored call records for the current user id, skipping the first skip
        // rows.
        return CallRecordDao.queryByUserPage(userId, skip, count);
    }

    private void initFooter() {
        mFooterView = getActivity().getLayoutInflater().inflate(R.layout.footer,
                null);
        mLoading = (ProgressBar) mFooterView.findViewById(R.id.progress);
        mFooterText = (TextView) mFooterView.findViewById(R.id.tv_content);
        mListView.addFooterView(mFooterView);
    }

    private void initAdapter() {
        if (mAdapter == null) {
            mAdapter = new RecordAdapter(getActivity(), new RecordAdapter.RecordClickListener() {
                @Override
                public void onRecordClick(View view, MergedCallRecord item) {
                    showDeleteDialog(item);
                }
            });
        }
        mAdapter.setRecords(mList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * forward true puts the batch above the existing list (a new call); false appends it below (a
     * first page or a following page). A null batch only affects the footer.
     */
    private void refreshList(boolean forward, final List<CallRecord> records) {

        // Only backward loads touch the footer. A full page (20 or more raw records) shows the
        // spinner and "load more", which is what lets loadMoreData fire. A short page means there
        // are no more rows.
        if (!forward) {
            if (records != null && records.size() >= mPageSize) {
                mLoading.setVisibility(View.VISIBLE);
                mFooterText.setText(QijuApp.getAppContext().getResources().getString(R.string.qiju_footer_load_more));
                mFooterText.setTextColor(getResources().getColor(R.color.qiju_color_3aca77));
            } else {
                mLoading.setVisibility(View.GONE);
                mFooterText.setText(QijuApp.getAppContext().getResources().getString(R.string.qiju_footer_no_more));
                mFooterText.setTextColor(getResources().getColor(R.color.qiju_color_cccccc));
            }
        }

        if (records != null) {
            List<MergedCallRecord> dataList = ShareUtils.mergeRecords(records);
            add2List(forward, dataList);
            // mList can be empty here even with a non-null batch, for example when page 0 cleared
            // it and the batch was empty. In that case the empty-state layout replaces the list.
            if (mList.size() == 0) {
                // 找不到记录
                showNoResult();
            } else {
                mAdapter.setRecords(mList);
                // Local persistence runs off the UI thread. It reads the records list passed in,
                // which is the raw batch rather than the merged entries.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (records.size() > 0) {
                            // Deletes stored rows whose times lie between the last and the first
                            // record of the batch, then saves the batch, so the local copy of that
                            // time span matches the server. For a single-record batch both bounds
                            // are the same timestamp.
                            CallRecordDao.deleteByTimeRange(QijuApp.getUserInfo().getUserId(), records.get(records.size() - 1)
                                    .getTimestamp(),
                                    records.get(0).getTimestamp());
                            CallRecordDao.saveAll(records);
                        }
                    }
                }).start();

                mPullRefreshLayout.setVisibility(View.VISIBLE);
                mPullRefreshLayoutErr.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops existing entries that the incoming batch repeats, then joins the two lists on the side
     * that forward selects.
     */
    private void add2List(boolean forward, List<MergedCallRecord> dataList) {
        List<MergedCallRecord> tmpList = new ArrayList<MergedCallRecord>();
        for(int i = 0; i < dataList.size(); i ++) {
            MergedCallRecord data = dataList.get(i);
            for(int j = 0; j < mList.size(); j ++) {
                // Call ids are compared case-insensitively. An incoming entry that matches several
                // existing entries is added to tmpList once per match.
                if(mList.get(j).getCallIds().equalsIgnoreCase(data.getCallIds()))
                    tmpList.add(dataList.get(i));
            }
        }
        // removeAll drops from mList the elements equal to the collected incoming objects. It
        // relies on MergedCallRecord's equals, not on the call-id comparison above.
        mList.removeAll(tmpList);
        if (forward) {
            mList = mergeRecordList(dataList, mList);
        } else {
            mList = mergeRecordList(mList, dataList);
        }
    }

    /**
     * Concatenates upperList then lowerList into a new list. Where the two boundary entries can be
     * merged, they become one. Example: upper [A, B] and lower [C, D] with canMerge(B, C) give [A,
     * B+C, D].
     */
    private List<MergedCallRecord> mergeRecordList(List<MergedCallRecord> upperList,
            List<MergedCallRecord> lowerList) {
        List<MergedCallRecord> newRecords = new ArrayList<MergedCallRecord>();
        newRecords.addAll(upperList);
        // An empty side means there is no boundary pair, so the result is just the concatenation.
        if (upperList.size() > 0 && lowerList.size() > 0) {
            MergedCallRecord tmp1 = newRecords.get(newRecords.size() - 1);
            MergedCallRecord tmp2 = lowerList.get(0);
            // B absorbs C's call ids, timestamps and durations in place. B is the same object held
            // in upperList, so that list sees the change. C is removed from lowerList, which
            // changes the caller's list.
            if (ShareUtils.canMerge(tmp1, tmp2)) {
                tmp1.addCallId(tmp2.getCallIds());
                tmp1.appendTimestamps(tmp2.getTimestamps());
                tmp1.appendDurations(tmp2.getDurations());
                lowerList.remove(0);
            }

        }
        newRecords.addAll(lowerList);
        return newRecords;
    }

    private void showNoResult() {
        mPullRefreshLayout.setVisibility(View.GONE);
        mPullRefreshLayoutErr.setVisibility(View.VISIBLE);
    }

    /**
     * 从网络查询历史记录，失败时读取本地记录
     */
    private void getHistoryRecords(final boolean forward, long startTime,
            int recordType, int batchSize, int queryType) {
        // A second request that arrives while one is pending is discarded, not queued. Its
        // startTime and queryType are lost.
        if(bIsLoading) {
            return;
        }
        bIsLoading = true;
        ContactApi.queryRecords(getActivity(),
                UserPrefs.getUserId(QijuApp.getAppContext()),
                UserPrefs.getToken(QijuApp.getAppContext()),
                startTime,
                recordType, batchSize,
                queryType,
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object object) {
                        List<CallRecord> records = (List<CallRecord>) object;
                        handleRecords(context, records);
                    }

                    @Override
                    public void uiCallbackError(Context context,
                            String errorCode, String errorMsg) {
                        mPullRefreshLayout.setRefreshing(false);
                        mPullRefreshLayoutErr.setRefreshing(false);
                        // When the server fails on a first-page load, the list is rebuilt from
                        // local storage. On later pages the local rows are appended instead.
                        if (mCurrentpage == 0) {
                            mList.clear();
                        }
                        // The skip is mList.size(), which counts merged entries. Several raw
                        // records can fold into one entry, so this can be smaller than the number
                        // of raw rows already shown.
                        List<CallRecord> records = getLocalData(mList.size(), mPageSize);
                        refreshList(forward, records);
                        mCurrentpage ++;
                        bIsLoading = false;
                    }

                    public void handleRecords(Context context,
                            final List<CallRecord> records) {
                        mPullRefreshLayout.setRefreshing(false);
                        mPullRefreshLayoutErr.setRefreshing(false);
                        // A first-page response scrolls to the top and replaces the list. Later
                        // pages append below. Either way the page count advances and the loading
                        // flag is released.
                        if (mCurrentpage == 0) {
                            mListView.smoothScrollToPosition(0);
                            mList.clear();
                        }
                        
                        refreshList(forward, records);
                        mCurrentpage ++;
                        bIsLoading = false;
                    }
                });
    }
    
    /**
     * Asks the server to delete the entry's time span: its last timestamp is the first argument
     * and its first timestamp is the second. A non-cancelable progress dialog is shown until the
     * request answers.
     */
    private void deleteCallRecords(final MergedCallRecord record) {
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(getActivity(), null,
                getResources().getString(R.string.qiju_hint_loading), false);
        final UserInfo user = QijuApp.getUserInfo();
        ContactApi.deleteRecords(getActivity(),
                user.getUserId(), user.getToken(),
                String.valueOf(record.getLastTimestamp()),
                String.valueOf(record.getFirstTimestamp()),
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object object) {
                        Boolean ret = (Boolean) object;
                        handleDeleteResult(context, ret);
                    }

                    @Override
                    public void uiCallbackError(Context context,
                            String errorCode, String errorMsg) {
                        // On failure the list and local storage are left unchanged, and the
                        // server's message is shown.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ToastManager.show(errorMsg, Toast.LENGTH_SHORT);
                    }

                    public void handleDeleteResult(Context context,
                            Boolean ret) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Only the first entry whose call ids match is removed. The local rows are
                        // then deleted one call id at a time, using the id list of the merged
                        // entry.
                        removeByCallId(record.getCallIds());
                        if (mList.size() == 0) {
                            // 找不到记录
                            showNoResult();
                        } else {
                            mAdapter.setRecords(mList);
                        }
                        
                        for(String callId : record.getCallIdList()) {
                            CallRecordDao.deleteByCallId(user.getUserId(), callId);
                        }
                    }
                });
    }
    
    /**
     * Case-insensitive match on the joined call-id string. Returns silently if no entry matches.
     */
    private void removeByCallId(String callIds) {
        int index = -1;
        for(int i = 0; i < mList.size(); i ++) {
            if(callIds.equalsIgnoreCase(mList.get(i).getCallIds())) {
                index = i;
                break;
            }
        }
            
        if(index >= 0) {
            mList.remove(index);
        }
    }

    // implements OnScrollListener
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // 滑动到底部获取最下面一项的索引，加载更多
        mLastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        // Runs on every scroll callback. The checks in loadMoreData decide whether a request is
        // actually made.
        loadMoreData();
    }

    /**
     * Loads the next page only when the footer is the last visible row and its spinner is visible.
     * For example, with 20 records the footer sits at position 20, so an index of 20 equals
     * getCount() of 20.
     */
    private void loadMoreData() {
        // 查询本地数据，或者网络
        if (mLastVisibleIndex > 0 && mLastVisibleIndex == mAdapter.getCount()
                && mLoading != null
                && mLoading.getVisibility() == View.VISIBLE) {
            if (mList.size() == 0) {
                getHistoryRecords(false, 0, mRecordType, mPageSize, 1);
            } else {
                // Requests the page that follows the bottom entry's last timestamp, using query
                // type 1. Query type 0 is used for first-page loads.
                getHistoryRecords(false, mList.get(mList.size() - 1)
                        .getLastTimestamp(), mRecordType, mPageSize, 1);
            }
        }
    }
    
    /**
     * 功能描述：通话完成回调
     */
    @Override
    public void onCallComplete(CallRecord record) {
        // The finished call is stamped with the current user. Its call id is set to the literal
        // string "null" before it goes on top with forward true. It may merge into the top entry,
        // and it is written through to local storage.
        record.setUserId(QijuApp.getUserInfo().getUserId());
        record.setNickname(QijuApp.getUserInfo().getNickname());
        record.setCallId("null");
        List<CallRecord> records = new ArrayList<CallRecord>();
        records.add(record);
        refreshList(true, records);
        // 自动滚到顶部
        mListView.smoothScrollToPosition(0);
    }

    @Override
    public void onDelete(String ids) {
        // A remote deletion triggers the same full first-page reload as a pull-to-refresh.
        mCurrentpage = 0;
        mFooterView.setVisibility(View.VISIBLE);
        getHistoryRecords(false, 0, mRecordType, mPageSize, 0);
    }

    /**
     * Get tags of requests to cancel.
     * 
     * @return List of tags of cancelled requests.
     */
    @Override
    protected List<String> getCancelledRequestTag() {
        List<String> tags = new ArrayList<String>();
        tags.add("queryRecord");
        tags.add("deleteRecords");
        return tags;
    }
}
