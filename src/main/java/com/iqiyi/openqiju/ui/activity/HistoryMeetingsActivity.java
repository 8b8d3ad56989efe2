/*
 * Shows the user's past meetings and live shows as a list of date-header rows and item rows, with
 * pull-to-refresh, paging and swipe actions. Pages come from ContactApi.getHistoryMeetings and are
 * saved through MeetingEventDao; on a failed refresh the first page is reloaded from that local
 * store instead. Each load appends to or replaces the source lists, then
 * buildHistoryMeetingInfoList merges them into mList, which the adapter displays. The
 * bIsLoadingMeetings flag lets only one server load run at a time. The flag must be cleared before
 * onNewData runs, or onNewData does nothing. Swipe buttons subscribe to or unsubscribe from
 * notifications, or delete or cancel an item; after a delete or cancel the list is rebuilt from
 * the local database.
 */
package com.iqiyi.openqiju.ui.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.analytics.event.MeetingEventDao;
import com.iqiyi.openqiju.analytics.event.ScheduledEventDao;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.ThrottledItemClickListener;
import com.iqiyi.openqiju.meeting.MeetingUtils;
import com.iqiyi.openqiju.model.BookedLiveshow;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.LiveShow;
import com.iqiyi.openqiju.model.Meeting;
import com.iqiyi.openqiju.model.ScheduleItem;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.adapter.AppointmentAdapter;
import com.iqiyi.openqiju.ui.adapter.viewholder.AppointmentComingViewHolder;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.widget.actionbar.GeneralActionBar;
import com.iqiyi.openqiju.ui.widget.popupwindow.ActionPopupWindow;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.IPullRefresh;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.PullRefreshLayout;
import com.iqiyi.openqiju.ui.widget.swipelistview.PinnedSectionSwipeListView;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.CalendarUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as its own click listener for the action bar and the scroll guide, and as the list's scroll
 * listener, which drives both the one-time scroll guide and paging.
 */
public class HistoryMeetingsActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener{
    private static final String TAG = "HistoryMeetingsActivity";

    private static final int REQUEST_CODE_MEETING_DETAIL = 101;
    private static final int REQUEST_CODE_CREATE_MEETING = 102;
    private static final int REQUEST_CODE_LIVESHOW_DETAIL = 103;

    /**
     * Only one of these two layouts is visible at a time, set by showDataView or showNoDataView.
     * The empty-state layout still allows pull-to-refresh because both layouts share one listener.
     */
    private PullRefreshLayout mPullRefreshLayout;
    private PullRefreshLayout mPullRefreshLayoutNodata;
    private PinnedSectionSwipeListView mListView;
    private AppointmentAdapter mAdapter;
    private GeneralActionBar mActionbar;

    /**
     * Source lists that buildHistoryMeetingInfoList merges into mList. mMeetingList grows by one
     * page with each load-more call.
     */
    private List<BookedMeeting> mMeetingList = new ArrayList<BookedMeeting>();
    private List<BookedLiveshow> mLiveshowList = new ArrayList<BookedLiveshow>();
    private List<LiveShow> mConfLiveList = new ArrayList<LiveShow>();
    /**
     * The rows the adapter shows. Kind 0 is a date header holding a time, and kind 1 wraps a
     * Meeting. The same list object is passed to the adapter each time it is rebuilt.
     */
    private List<ScheduleItem> mList = new CopyOnWriteArrayList<ScheduleItem>();

    /**
     * Used as the server page size and the local query limit. A response with fewer rows than this
     * marks the last page.
     */
    private final int mPageSize = 20;
    /**
     * Last visible list position, footer included. loadMoreData compares it with the adapter
     * count.
     */
    private int mLastVisibleIndex = 0;

    /**
     * Set when a server load starts and cleared in both of its callbacks. While it is set,
     * refreshFromRemote and onNewData return at once.
     */
    private boolean bIsLoadingMeetings = false;
    /**
     * Starts true, so the footer shows "no more" until a full page arrives. After an error it is
     * set to false, which keeps paging possible.
     */
    private boolean mNoMoreData = true;
    private View mFooterView;
    private ProgressBar mLoading;
    private TextView mFooterText;
    private TextView mScrollGuide;
    /**
     * Starts at -1 so the first onScroll call, which comes from layout and not from the user,
     * cannot show the scroll guide.
     */
    private int mLastFirstVisibleIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meetings_history);

        initViews();

        // The first load counts as a refresh, so the server cursor is the current time.
        refreshFromRemote(true);
        MeetingUtils.onPageCreated(this, "conf");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.actionbar:
                // Tapping the action bar scrolls the list back to the top.
                mListView.smoothScrollToPosition(0);
                break;
            case R.id.tv_scroll_guide:
                dismissScrollGuide();
                break;
            default:
                break;
        }
    }
    private void initViews() {
        mActionbar = (GeneralActionBar) findViewById(R.id.actionbar);
        mActionbar.setTitle(getResources().getString(R.string.qiju_meetings_history_meeting));
        mPullRefreshLayout = (PullRefreshLayout ) findViewById(R.id.pullrefresh);
        mListView = (PinnedSectionSwipeListView) findViewById(R.id.listview);
        mPullRefreshLayoutNodata = (PullRefreshLayout ) findViewById(R.id.pullrefresh_nodata);
        mScrollGuide = (TextView) findViewById(R.id.tv_scroll_guide);

        mActionbar.setOnClickListener(this);
        mListView.setOnScrollListener(this);
        mScrollGuide.setOnClickListener(this);

        // initFooter runs before initAdapter so the footer is already added when setAdapter is
        // called.
        showDataView();
        initRefresh();
        initFooter();
        initAdapter();
    }

    /**
     * Slides the guide down into view from 60dp above over 300 ms, then dismisses it automatically
     * after 3 seconds.
     */
    private void showScrollGuide() {
        mScrollGuide.setVisibility(View.VISIBLE);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mScrollGuide,
                "translationY", -UIUtils.dip2px(this, 60), 0f);
        objectAnimator.setDuration(300);
        objectAnimator.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissScrollGuide();
            }
        }, 3000);
    }

    private void dismissScrollGuide() {
        // Only slides the guide back up out of view. Its visibility stays VISIBLE.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mScrollGuide,
                "translationY", 0f, -UIUtils.dip2px(this, 60));
        objectAnimator.setDuration(300);
        objectAnimator.start();
    }

    private void showNoDataView() {
        mPullRefreshLayout.setVisibility(View.GONE);
        mPullRefreshLayoutNodata.setVisibility(View.VISIBLE);
    }

    private void showDataView() {
        mPullRefreshLayout.setVisibility(View.VISIBLE);
        mPullRefreshLayoutNodata.setVisibility(View.GONE);
    }

    private void initRefresh() {
        // A pull on either layout starts a full refresh from the current time.
        IPullRefresh.PullRefreshListener refreshListener = new IPullRefresh.PullRefreshListener() {
            @Override
            public void onRefresh(IPullRefresh refresh) {
                refreshFromRemote(true);
            }

            @Override
            public void onRefreshComplete() {
            }
        };
        mPullRefreshLayout.setOnRefreshListener(refreshListener);
        mPullRefreshLayoutNodata.setOnRefreshListener(refreshListener);
    }

    private void initAdapter() {
        // Built only once. Later updates go through setAppointments.
        if (mAdapter == null) {
            mAdapter = new AppointmentAdapter(this,
                    new ThrottledItemClickListener<Meeting>() {
                        @Override
                        public void handleItemClick(final View view, final Meeting info) {
                            // The list's click-enabled state decides whether a tap opens the
                            // detail screen or calls reset() instead.
                            if(mListView.getItemClickEnabled()) {
                                jumpToDetailActivity(info);
                            } else {
                                reset();
                            }
                        }
                    }, new AppointmentComingViewHolder.ActionListener() {
                @Override
                public void onRightClick(View v, Object o) {
                    deleteOrCancel(v, (Meeting) o);
                }

                @Override
                public void onLeftClick(View v, Object o) {
                    toggleSubscription(v, (Meeting) o);
                }

                public void toggleSubscription(final View view, final Meeting meeting) {
                    // 301*1000 ms is five minutes plus one second. For example, a start 4 minutes
                    // away gives 240000, which is below the limit, so only the hint toast shows. A
                    // start that has already passed gives a negative difference and also lands
                    // here.
                    if ((meeting.getStartTime() - System.currentTimeMillis()) < 301*1000) {
                        ToastManager.show(getString(R.string.qiju_hint_less_than_5_min), Toast.LENGTH_LONG);
                    } else if (meeting.getNotifyStatus() == 0) {
                        subscribeConferenceInform(meeting);
                    } else if (meeting.getNotifyStatus() == 1) {
                        unsubscribeConferenceInform(meeting);
                    }
                }

                public void deleteOrCancel(View view, final Meeting info) {
                    // own upcoming repeat meetings offer a choice between cancelling one or all occurrences
                    if(info.isPassed()
                            || !(info instanceof BookedMeeting)
                            || TextUtils.isEmpty(((BookedMeeting) info).getRepeatId())
                            || info.getUid() != QijuApp.getUserInfo().getUserId()) {
                        // If any one of these four conditions holds, the item gets the
                        // single-choice confirm dialog instead of the repeat-cancel popup.
                        showDeleteDialog(info);
                    } else {
                        BookedMeeting repeatMeeting = (BookedMeeting) info;
                        initCancelPop(repeatMeeting);
                    }
                }
            });
            // The adapter receives mList itself, which starts empty until the first load finishes.
            mAdapter.setAppointments(mList);
            mListView.setAdapter(mAdapter);
        }
    }

    private void initFooter() {
        mFooterView = this.getLayoutInflater().inflate(R.layout.footer, null);
        mLoading = (ProgressBar) mFooterView.findViewById(R.id.progress);
        mFooterText = (TextView) mFooterView.findViewById(R.id.tv_content);
        mListView.addFooterView(mFooterView);
    }

    private void jumpToDetailActivity(Meeting info) {
        // A BookedMeeting opens the meeting detail screen and a BookedLiveshow opens the live-show
        // detail screen, each passed as a parcelled extra. Any other Meeting type opens nothing.
        Intent intent = null;
        if (info instanceof BookedMeeting) {
            intent = new Intent(this, MeetingDetailActivity.class);
            intent.putExtra("MeetingInfo", (BookedMeeting) info);
            startActivityForResult(intent, REQUEST_CODE_MEETING_DETAIL);
        } else if (info instanceof BookedLiveshow) {
            intent = new Intent(this, LiveshowDetailActivity.class);
            intent.putExtra("LiveshowInfo", (BookedLiveshow) info);
            startActivityForResult(intent, REQUEST_CODE_LIVESHOW_DETAIL);
        }
    }

    // reload meeting list from local db
    private void updateMeetingsFromDB() {
        mMeetingList.clear();
        // Replaces the list with only the first mPageSize rows, starting at offset 0, that end
        // before now. Any pages loaded earlier by scrolling are dropped. For example, 60 loaded
        // meetings shrink to 20.
        mMeetingList.addAll(MeetingEventDao.queryEndingBefore(System.currentTimeMillis(), 0, mPageSize));
    }

    // reload liveshow list from local db
    private void updateLiveshowsFromDB() {
        mLiveshowList.clear();
        // Same first-page reload, for live shows.
        mLiveshowList.addAll(ScheduledEventDao.queryEndedBefore(System.currentTimeMillis(), 0, mPageSize));
    }

    private void refreshListView() {
        // mList is cleared before the merge. So when buildHistoryMeetingInfoList checks the last
        // row of mList for its first item, it finds nothing, and the first item always gets a date
        // header.
        mList.clear();
        mList.addAll(buildHistoryMeetingInfoList(mMeetingList,
                mLiveshowList, mConfLiveList));

        // When the merged list is empty, only the view switches to the empty state.
        if(mList == null || mList.isEmpty()) {
            showNoDataView();
        } else {
            mAdapter.setAppointments(mList);
            showDataView();
        }
    }

    private void onNewData(BaseProgressDialog pDialog) {
        // Both callers clear the flag before calling, so this return only matters if another load
        // has started in between. In that case the progress dialog is not dismissed here.
        if (bIsLoadingMeetings) {
            return;
        }
        if (pDialog !=null) {
            pDialog.dismiss();
        }
        // Spinner visibility does more than show the footer state: loadMoreData only pages while
        // the spinner is VISIBLE. So "no more" hides it to stop paging, and "load more" shows it
        // to allow paging.
        if (mNoMoreData) {
            mLoading.setVisibility(View.GONE);

            mFooterText
                    .setText(QijuApp
                            .getInstance()
                            .getResources()
                            .getString(R.string.qiju_footer_no_more_meetings));
            mFooterText.setTextColor(getResources().getColor(R.color.qiju_color_cccccc));

        } else {

            mLoading.setVisibility(View.VISIBLE);

            mFooterText.setText(QijuApp.getInstance().getResources()
                    .getString(R.string.qiju_footer_load_more));
            mFooterText.setTextColor(getResources().getColor(R.color.qiju_color_3aca77));
        }
        refreshListView();
        // Both layouts stop their refresh animation, whichever one started it.
        mPullRefreshLayout.setRefreshing(false);
        mPullRefreshLayoutNodata.setRefreshing(false);
    }

    private void refreshFromRemote(final boolean refresh) {
        if (bIsLoadingMeetings) {
            return;
        }

        bIsLoadingMeetings = true;

        long time = System.currentTimeMillis();
        // When loading more, the cursor is the time of the last row. That row is normally the
        // oldest meeting, because buildHistoryMeetingInfoList ends with a meeting row and sorts
        // newest first. A header row would give its own time instead.
        if (mList.size() > 0 && !refresh) {
            ScheduleItem it = mList.get(mList.size() - 1);

            if (it.getKind() == 0) {
                time = it.getTime();
            } else {
                time = it.getMeeting().getStartTime();
            }
        }

        final BaseProgressDialog pDialog = BaseProgressDialog.show(this,
                null, getResources().getString(R.string.qiju_hint_loading), false);

        ContactApi.getHistoryMeetings(this, QijuApp.getUserInfo().getUserId(),
                QijuApp.getUserInfo().getToken(), time, mPageSize, 0, 0,
                new UIUtils.UIResponseCallback2<List<BookedMeeting>>() {
                    public void uiCallback(Context context,
                                           List<BookedMeeting> list) {
                        List<BookedMeeting> newInfos = new ArrayList<BookedMeeting>();
                        if (list != null && !list.isEmpty()) {

                            for (BookedMeeting i : list) {
                                // Each item is copied with BookedMeeting's copy constructor, and
                                // the page is sorted by ascending start time before being stored
                                // and saved.
                                BookedMeeting t = new BookedMeeting(i);
                                newInfos.add(t);
                            }
                            Collections.sort(newInfos, new Meeting.AscendingStartTimeComparator());
                            // A refresh clears the earlier pages only when the response is
                            // non-empty. An empty refresh keeps the old list.
                            if(refresh) {
                                mMeetingList.clear();
                            }
                            mMeetingList.addAll(newInfos);
                            MeetingEventDao.saveAll(newInfos);
                        }

                        bIsLoadingMeetings = false;
                        // newInfos is never null here. For example, 20 rows means another page may
                        // exist, while 13 or 0 rows marks the end.
                        mNoMoreData = (newInfos == null || newInfos.size() < mPageSize);
                        onNewData(pDialog);
                    }

                    public void uiCallbackError(Context context,
                                                String errorCode, String errorMessage) {
                        // Only a refresh falls back to the local first page. A failed load-more
                        // keeps what is already shown.
                        if (refresh) {
                            updateMeetingsFromDB();
                        }

                        // Setting this to false shows the "load more" footer and spinner, so
                        // scrolling back to the footer retries the request.
                        mNoMoreData = false;
                        bIsLoadingMeetings = false;
                        onNewData(pDialog);
                        ToastManager.show(getResources().getString(R.string.qiju_meetings_refresh_list_failure), Toast.LENGTH_SHORT);
                    }
                });
    }

    private void subscribeConferenceInform(final Meeting meeting) {
        // A known usId is used directly. Otherwise it is first looked up from the session id. If
        // both are empty, nothing happens.
        if(!TextUtils.isEmpty(meeting.getUsId())) {
            subscribeConferenceInformInternal(meeting);
            return;
        }

        if(!TextUtils.isEmpty(meeting.getSessionId())){
            subscribeOrUnsubscribeWithNotNullUsid(meeting, true);
            return;
        }
    }

    private void unsubscribeConferenceInform(final Meeting meeting) {
        if(!TextUtils.isEmpty(meeting.getUsId())) {
            unsubscribeConferenceInformInternal(meeting);
            return;
        }

        if(!TextUtils.isEmpty(meeting.getSessionId())){
            subscribeOrUnsubscribeWithNotNullUsid(meeting, false);
            return;
        }
    }


    /**
     * Looks up the usId for the session, stores it on the meeting, and then continues with the
     * chosen subscribe or unsubscribe call. A failed lookup is ignored without any message.
     */
    private void subscribeOrUnsubscribeWithNotNullUsid(final Meeting meeting, final boolean subscribe) {
        ContactApi.getUsIdBySessionId(this, QijuApp.getUserInfo().getUserId(),
                QijuApp.getUserInfo().getToken(), meeting.getSessionId(), new UIUtils.UIResponseCallback2<String>() {
                    @Override
                    public void uiCallback(Context context, String s) {
                        meeting.setUsId(s);
                        if(subscribe) {
                            subscribeConferenceInformInternal(meeting);
                        } else {
                            unsubscribeConferenceInformInternal(meeting);
                        }
                    }

                    @Override
                    public void uiCallbackError(Context context, String s, String s2) {
                    }
                });
    }

    private void subscribeConferenceInformInternal(final Meeting meeting) {
        ContactApi.subscribeConference(this, QijuApp.getUserInfo().getUserId(),
                QijuApp.getUserInfo().getToken(), meeting.getUsId(), new UIUtils.UIResponseCallback2<Void>() {
            @Override
            public void uiCallback(Context context, Void aVoid) {
                // On success the local notify status is flipped so the swipe button matches the
                // server.
                updateMeetingInfo(meeting);
                ToastManager.show(getString(R.string.qiju_hint_conf_subscribe_success), Toast.LENGTH_LONG);
            }

            @Override
            public void uiCallbackError(Context context, String s, String s2) {
                // The error code "NETWORK001" gets the network-error message. Any other code gets
                // a generic retry message.
                if ("NETWORK001".equals(s)) {
                    LogUtil.logWarn(TAG, "subscribe conference notification failure. Network error.");
                    ToastManager.show(getString(R.string.qiju_hint_network_error), Toast.LENGTH_SHORT);
                } else {
                    LogUtil.logWarn(TAG, "subscribe conference notification failure");
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void unsubscribeConferenceInformInternal(final Meeting meeting) {
        ContactApi.unsubscribeConference(this, QijuApp.getUserInfo().getUserId(),
                QijuApp.getUserInfo().getToken(), meeting.getUsId(), new UIUtils.UIResponseCallback2<Void>() {
            @Override
            public void uiCallback(Context context, Void aVoid) {
                // Flips the local notify status back, the same way as after a subscribe.
                updateMeetingInfo(meeting);
                ToastManager.show(getString(R.string.qiju_hint_conf_unsubscribe_success), Toast.LENGTH_LONG);
            }

            @Override
            public void uiCallbackError(Context context, String s, String s2) {
                if ("NETWORK001".equals(s)) {
                    LogUtil.logWarn(TAG, "unsubscribe conference notification failure. Network error.");
                    ToastManager.show(getString(R.string.qiju_hint_network_error), Toast.LENGTH_SHORT);
                } else {
                    LogUtil.logWarn(TAG, "unsubscribe conference notification failure");
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void updateMeetingInfo(Meeting meeting) {
        // Matches kind-1 rows by session id. The status toggle is inside the loop, so it runs once
        // for each matching row. The row is replaced with a new ScheduleItem wrapping the passed
        // meeting, and the adapter is given the list again.
        for(int i=0;i < mList.size();i++) {
            if(mList.get(i).getKind() == 1
                    && mList.get(i).getMeeting().getSessionId().equals(meeting.getSessionId())) {
                if (meeting.getNotifyStatus() == 1) {
                    meeting.setNotifyStatus(0);
                } else {
                    meeting.setNotifyStatus(1);
                }

                mList.set(i, new ScheduleItem(meeting));
                mAdapter.setAppointments(mList);
            }
        }
    }

    private void initCancelPop(final BookedMeeting bookedMeeting) {

        // The two options are matched by position with the two icons. The index that is tapped, 0
        // for the first entry and 1 for the second, is passed to the server unchanged as the
        // cancel option.
        String[]  optionStr = new String[]{
                this.getResources().getString(R.string.qiju_meetings_repeat_cancel_confirm_msg),
                this.getResources().getString(R.string.qiju_meetings_repeat_cancel_all_confirm_msg)
        };
        int[] resIds = new int[]{
                R.mipmap.qiju_meeting_repeat_cancel_icon,
                R.mipmap.qiju_meeting_repeat_cancel_all_icon
        };
        ActionPopupWindow.CancelOptionListener optionListener = new ActionPopupWindow.CancelOptionListener() {
            @Override
            public void onOptionSelected(Context context, int index) {
                cancelRepeatMeeting(bookedMeeting, index);
            }
        };
        ActionPopupWindow cancelPop = new ActionPopupWindow(
                this,optionStr,resIds, optionListener);
        // Anchored to the window (a focused view may not exist).
        cancelPop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    private void showDeleteDialog(final Meeting info) {
        // Items that have already passed are worded as a delete and upcoming ones as a cancel. The
        // same check chooses the dialog title.
        String msg = info.isPassed() ?
                this.getResources().getString(R.string.qiju_meetings_delete_confirm_msg) :
                this.getResources().getString(R.string.qiju_meetings_cancel_confirm_msg);

        ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(this);
        ConfirmDialog confirmDialog = confirmDialogBuilder.setTitle(getString(
                info.isPassed() ? R.string.qiju_hint_conf_delete : R.string.qiju_hint_conf_cancel))
                .setMessage(msg)
                .setCancelable(true).setItems(
                        new String[] { this.getResources().getString(R.string.qiju_hint_no),
                                this.getResources().getString(R.string.qiju_hint_yes) },
                        new DialogInterface.OnClickListener[] {
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }, new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.cancel();
                                deleteMeeting(info);
                            }
                        } }).create();
        confirmDialog.show();
    }

    // delete from server side
    private void deleteMeeting(final Meeting info) {
        // Read before the request so the result toast uses the same delete or cancel wording as
        // the confirm dialog.
        final boolean passed = info.isPassed();
        final BaseProgressDialog pDialog = BaseProgressDialog.show(this,
                null, getResources().getString(R.string.qiju_hint_loading), false);

        ContactApi.deleteMeeting(this, QijuApp.getUserInfo().getUserId(),
                QijuApp.getUserInfo().getToken(), info.getUsId(),
                new UIUtils.UIResponseCallback2<Void>() {
                    public void uiCallback(Context context, Void v) {
                        // Local cleanup runs before the progress dialog is dismissed, so the list
                        // is already updated when the dialog closes.
                        deleteMeetingSuccess(info);
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }
                        String msg = passed ?
                                getResources().getString(R.string.qiju_meetings_delete_success) :
                                getResources().getString(R.string.qiju_meetings_cancel_success);
                        ToastManager.show(msg, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void uiCallbackError(Context context, String errorCode,
                                                String errorMessage) {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }

                        String msg = passed ?
                                getResources().getString(R.string.qiju_meetings_delete_failure) :
                                getResources().getString(R.string.qiju_meetings_cancel_failure);
                        ToastManager.show(msg, Toast.LENGTH_SHORT);
                    }
                });
    }

    // cancel repeat meeting on server side, option is the index chosen in the popup
    private void cancelRepeatMeeting(final BookedMeeting meeting, int option) {
        final BaseProgressDialog pDialog = BaseProgressDialog.show(this,
                null, getResources().getString(R.string.qiju_hint_loading), false);
        ContactApi.cancelRepeatMeeting(this, QijuApp.getUserInfo().getUserId(),
                QijuApp.getUserInfo().getToken(), meeting.getUsId(), option,
                meeting.getRepeatId(), new UIUtils.UIResponseCallback2<Void>() {
                    public void uiCallback(Context context, Void v) {
                        // Locally, only this one occurrence is removed from the database and the
                        // list, whichever option was chosen. Any other cancelled occurrences stay
                        // until the next server refresh.
                        deleteMeetingSuccess(meeting);

                        if (pDialog != null) {
                            pDialog.dismiss();
                        }

                        ToastManager.show(getResources().getString(
                                R.string.qiju_meetings_cancel_success), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void uiCallbackError(Context context, String errorCode,
                                                String errorMessage) {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }

                        ToastManager.show(getResources().getString(
                                R.string.qiju_meetings_cancel_failure), Toast.LENGTH_SHORT);
                    }
                });
    }

    private void deleteMeetingSuccess(Meeting meeting) {
        // Deletes from the store that matches the item's runtime type. Any other Meeting type
        // skips this step.
        if(meeting instanceof BookedMeeting) {
            MeetingEventDao.delete((BookedMeeting) meeting);
        } else if (meeting instanceof BookedLiveshow){
            ScheduledEventDao.delete((BookedLiveshow) meeting);
        }
        // -1 marks an item with no calendar event. Failures when removing the calendar event are
        // ignored.
        if (meeting.getCalEventId() != -1) {
            CalendarUtils.deleteEvent(this, meeting, new CalendarUtils.CalendarCallback<Long>() {
                @Override
                public void onSuccess(Long result) {
                }

                @Override
                public void onError(String message) {
                }
            });
        }
        removeInfo(meeting);

        // The rebuild that follows replaces mList from the reloaded first pages of both stores, so
        // the list shrinks back to at most one page of each type, and the rows removeInfo just
        // edited are replaced as well.
        updateMeetingsFromDB();
        updateLiveshowsFromDB();
        refreshListView();
    }

    /**
     * Removes the row whose usId matches (ignoring case) and also its date header if that header
     * would be left with no rows. Example: in [H, M1, H, M2], removing M1 at index 1 finds a
     * header before it and a header after it, so the header at 0 goes too. If several rows match,
     * the last match wins.
     */
    private void removeInfo(Meeting meeting) {
        int posDate = -1;
        int posMeeting = -1;

        for(int i=0;i< mList.size();i++){
            ScheduleItem item = mList.get(i);
            if(item.getKind() != 1) {
                continue;
            }
            Meeting mt = mList.get(i).getMeeting();
            if (mt.getUsId().equalsIgnoreCase(meeting.getUsId())) {
                // i - 1 is always valid here because every meeting row comes after a date header,
                // so a kind-1 row is never at index 0.
                if(mList.get(i-1).getKind() == 0){
                    if(i < mList.size()-1) {
                        if (mList.get(i + 1).getKind() == 0) {
                            posDate = i - 1;
                        }
                    } else {
                        posDate = i - 1;
                    }
                }
                posMeeting = i;
            }
        }

        // The meeting at the higher index is removed first so that posDate, which is one lower,
        // still points at the header.
        if (posMeeting >= 0) {
            mList.remove(posMeeting);
        }

        if (posDate >= 0) {
            mList.remove(posDate);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // The guide is shown once ever, saved in user prefs. It appears the first time the first
        // visible row moves down after the layout callback that set mLastFirstVisibleIndex.
        if (firstVisibleItem > mLastFirstVisibleIndex && mLastFirstVisibleIndex >=0
                && !UserPrefs.isScrollGuideShown(QijuApp.getInstance())) {
            showScrollGuide();
            UserPrefs.setScrollGuideShown(QijuApp.getInstance(), true);
        }
        // For example, if the first visible row is 10 and 8 rows are visible, the last visible row
        // is 17.
        mLastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        mLastFirstVisibleIndex = firstVisibleItem;
        if (this.mList.size() > 0) {
            loadMoreData();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void loadMoreData() {
        // A match with getCount means the visible position is one past the adapter's last row,
        // which is where the footer sits. For example, with 25 rows at positions 0 to 24, the
        // footer at 25 triggers the load. onScroll fires repeatedly, but the loading flag in
        // refreshFromRemote stops duplicate requests.
        if (mLastVisibleIndex > 0
                && mLastVisibleIndex == mAdapter.getCount()
                && mLoading != null && mLoading.getVisibility() == View.VISIBLE) {
            refreshFromRemote(false);
        }
    }

    /**
     * Returns a new list and does not change mList. All three sources are merged into one sequence
     * that goes newest first.
     */
    private List<ScheduleItem> buildHistoryMeetingInfoList(List<BookedMeeting> carriedMeetingList,
                                                           List<BookedLiveshow> carriedLiveshowList,
                                                           List<LiveShow> carriedConfLiveShowList){
        List<ScheduleItem> list = new ArrayList<>();
        List<Meeting> meetingList = new ArrayList<>();

        meetingList.addAll(carriedMeetingList);
        meetingList.addAll(carriedLiveshowList);
        meetingList.addAll(carriedConfLiveShowList);

        // Sorted with the same comparator the server page uses, then reversed so the oldest row is
        // last, before the header grouping runs.
        Collections.sort(meetingList, new Meeting.AscendingStartTimeComparator());
        Collections.reverse(meetingList);

        for (int i = 0; i < meetingList.size(); i++){
            Meeting meeting = meetingList.get(i);
            // Every merged item is marked as passed, which makes deleteOrCancel and
            // showDeleteDialog treat it as past.
            meeting.setPassed(true);
            Meeting before = null;
            if (i > 0){
                before = meetingList.get(i - 1);
            } else if (!mList.isEmpty()){
                ScheduleItem si = mList.get(mList.size() - 1);
                if (si.getKind() == 1){
                    before = si.getMeeting();
                }
            }
            // a date header starts every new day
            if (before == null || !ShareUtils.isSameDay(before.getStartTime(), meeting.getStartTime())) {
                list.add(new ScheduleItem(meeting.getStartTime()));
            }
            list.add(new ScheduleItem(meeting));
        }

        return list;
    }
}
