/*
 * Shows the user's upcoming meetings and liveshows in one swipeable list, fetched page by page
 * through ContactApi and mirrored into the local meeting table. refreshFromRemote fills
 * mMeetingList, onNewData sets the footer state, and refreshListView merges mMeetingList with
 * mLiveShowList into mAllList, which is the list handed to the ComingAdapter. Swiping a row
 * exposes a notification toggle and a cancel or delete action; repeat meetings offer cancelling
 * one or all occurrences, and each success runs through deleteMeetingSuccess to drop rows from the
 * database, the in-memory lists and the device calendar. The flags bIsLoadingMeetings, mNoMoreData
 * and mLastFetchFailed, plus the footer spinner's visibility, decide when onScroll may fetch the
 * next page.
 */
package com.iqiyi.openqiju.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.analytics.event.MeetingEventDao;
import com.iqiyi.openqiju.analytics.event.ScheduledEventDao;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.FalconCheckListener;
import com.iqiyi.openqiju.listener.ThrottledItemClickListener;
import com.iqiyi.openqiju.manager.PluginUpdateManager;
import com.iqiyi.openqiju.model.BookedLiveshow;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.Meeting;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.meeting.MeetingUtils;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.adapter.ComingAdapter;
import com.iqiyi.openqiju.ui.adapter.viewholder.AppointmentComingViewHolder;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.widget.actionbar.GeneralActionBar2;
import com.iqiyi.openqiju.ui.widget.popupwindow.ActionPopupWindow;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.IPullRefresh;
import com.iqiyi.openqiju.ui.widget.pulltorefresh.PullRefreshLayout;
import com.iqiyi.openqiju.ui.widget.swipelistview.SwipeListView;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.CalendarUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements OnScrollListener itself so paging, the one-time scroll guide and the date title all
 * run from onScroll.
 */
public class MeetingsActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    private static final String TAG = "MeetingsActivity";

    /**
     * Fetch modes for refreshFromRemote: INIT requests from the current time with direction 1 and
     * replaces mMeetingList, while FUTRURE requests from the start time of the last loaded meeting
     * with direction 0 and appends.
     */
    public static final int FETCH_TYPE_INIT = 0;
    public static final int FETCH_TYPE_FUTRURE = 1;

    /**
     * Cancel scopes passed to the server for a repeat meeting; cancelRepeatMeeting also uses them
     * to choose which local rows to drop and which toast text to show.
     */
    public static final int CANCEL_REPEAT_TYPE_CURRENT = 0;
    public static final int CANCEL_REPEAT_TYPE_ALL = 1;

    /**
     * Only REQUEST_CODE_MEETING_DETAIL is checked in onActivityResult; the other codes are just
     * passed to startActivityForResult.
     */
    private static final int REQUEST_CODE_MEETING_DETAIL = 101;
    private static final int REQUEST_CODE_CREATE_MEETING = 102;
    private static final int REQUEST_CODE_LIVESHOW_DETAIL = 103;
    private static final int REQUEST_CODE_CONF_LIVE_DETAIL = 104;

    private GeneralActionBar2 mActionbar;
    private View mFooterView;
    private TextView mFooterText;
    private ProgressBar mLoading;

    private SwipeListView mListView;
    private ComingAdapter mAdapter;

    private PullRefreshLayout mPullRefreshLayout;
    private PullRefreshLayout mPullRefreshLayoutNodata;

    private RelativeLayout mRlBase;
    private RelativeLayout mRlNodata;
    private TextView mTvNodataDate;
    private TextView mTvNodataWeek;
    private TextView mTvNoHistory;
    private TextView mcreateMeeting;
    private TextView mJoinMeeting;
    private TextView mJoinCisco;
    private TextView mScrollGuide;

    // guide view1
    private RelativeLayout mGuideLayout1;
    private ImageView mIvItem;
    private ImageView mIvNext;
    // guide view2
    private RelativeLayout mGuideLayout2;
    private ImageView mIvItemSwipeRemind;
    private ImageView mIvItemSwipeRemindBg;
    private ImageView mIvKnown;

    /**
     * Both source lists are rebuilt into mAllList by refreshListView; they are only read and
     * changed from UI-thread callbacks shown here.
     */
    private List<BookedMeeting> mMeetingList = new CopyOnWriteArrayList<>();
    private List<BookedLiveshow> mLiveShowList = new CopyOnWriteArrayList<>();
    /**
     * Merged, sorted list shown by the adapter; refreshListView clears and refills this same
     * instance instead of replacing it.
     */
    private List<Meeting> mAllList = new CopyOnWriteArrayList<>();

    /**
     * Set by onActivityResult so the next onResume skips one refresh, and cleared again at the end
     * of that onResume.
     */
    private boolean bIgnoreRefresh = false;
    /**
     * Page size for both the remote fetch and the database fallback; a remote page shorter than
     * this marks the end of the data.
     */
    private final int mPageSize = 20;
    private int mLastVisibleIndex = 0;
    /**
     * Starts at -1 so the very first onScroll callback only records a position and can never
     * trigger the scroll guide.
     */
    private int mLastFirstVisibleIndex = -1;
    /**
     * Re-entrancy guard: while true, refreshFromRemote returns at once, so overlapping pull,
     * resume and scroll triggers start a single request.
     */
    private boolean bIsLoadingMeetings = false;
    /**
     * Drives the footer in onNewData: true shows the "no more" text with the spinner hidden, and a
     * hidden spinner also blocks loadMoreData.
     */
    private boolean mNoMoreData = true;
    /**
     * Set on any fetch error and cleared on success; while set, loadMoreData refuses to page even
     * though the footer spinner is showing.
     */
    private boolean mLastFetchFailed = false;

    private String[] mPermissions = new String[]{Manifest.permission.READ_CALENDAR};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must come before the first fetch because the fetch callbacks write to the
        // footer, the refresh layouts and the adapter it creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetings);

        initViews();
        checkPermission();
        // onResume runs right after onCreate and asks for the same INIT fetch; that second call is
        // dropped while this one is still loading, because bIsLoadingMeetings is already true.
        refreshFromRemote(FETCH_TYPE_INIT);
        MeetingUtils.onPageCreated(this, "conf");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen reloads from the server unless a detail page just returned
        // without result code 100; onActivityResult runs before onResume, so the flag is already
        // set when this check reads it.
        if (!bIgnoreRefresh) {
            // Closes any row left swiped open before the list is rebuilt.
            mListView.resetSwipe();
            refreshFromRemote(FETCH_TYPE_INIT);
        }
        bIgnoreRefresh = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_MEETING_DETAIL) {
            // Keep the current list on resume unless the detail page returned 100.
            if(resultCode != 100) {
                bIgnoreRefresh = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar:
                // Tapping the action bar scrolls the list back to the top.
                mListView.smoothScrollToPosition(0);
                break;
            case R.id.tv_create_meeting:
                jumpToCreateActivity();
                break;
            case R.id.tv_join_meeting:
                jumpToJoinActivity();
                break;
            case R.id.tv_join_cisco:
                joinCiscoMeeting();
                break;
            case R.id.iv_remind_next:
                showGuideItemSwipeToRemind();
                break;
            case R.id.iv_remind_known:
                dismissGuideView();
                break;
            case R.id.tv_scroll_guide:
                dismissScrollGuide();
                break;
            default:
                break;
        }
    }

    private void checkPermission() {
        // Runtime permission checks exist only from Android M; on older versions the manifest
        // grant is enough, so nothing is asked.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "checkPermission");

            boolean denyPermission = false;
            // Stops at the first permission not granted, then requests the whole mPermissions
            // array at once with request code 0.
            for(String permission : mPermissions) {
                if(checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denyPermission = true;
                    break;
                }
            }
            if(denyPermission) {
                requestPermissions(mPermissions, 0);
            }
        }
    }

    private void initViews() {
        mRlBase = (RelativeLayout) findViewById(R.id.rl_base);
        mActionbar = (GeneralActionBar2) findViewById(R.id.actionbar);
        // The title starts at today's date; onScroll later replaces it with the start date of the
        // first visible item.
        mActionbar.setTitle(TimeAndTextUtils.formatDateWithYear(System.currentTimeMillis()));
        mActionbar.setMenuButton1(R.mipmap.qiju_mettings_shake_icon, "");
        mActionbar.setMenuButton2(R.mipmap.qiju_mettings_history_icon, "");
        mActionbar.setListener(new GeneralActionBar2.ActionBar2Listener() {
            @Override
            public void onBackClick() {
                finish();
            }

            @Override
            public void onMenuClick1() {
                jumpToShakeOffActivity();
            }

            @Override
            public void onMenuClick2() {
                jumpToHistoryActivity();
            }
        });

        mPullRefreshLayout = (PullRefreshLayout) findViewById(R.id.pullrefresh);
        mListView = (SwipeListView) findViewById(R.id.listview);
        mPullRefreshLayoutNodata = (PullRefreshLayout) findViewById(R.id.pullrefresh_nodata);

        mRlNodata = (RelativeLayout) findViewById(R.id.rl_nodata);
        mTvNodataDate = (TextView) findViewById(R.id.tv_date);
        mTvNodataWeek = (TextView) findViewById(R.id.tv_week);
        mTvNoHistory = (TextView) findViewById(R.id.tv_no_history);
        mcreateMeeting = (TextView) findViewById(R.id.tv_create_meeting);
        mJoinMeeting = (TextView) findViewById(R.id.tv_join_meeting);
        mJoinCisco = (TextView) findViewById(R.id.tv_join_cisco);
        mScrollGuide = (TextView) findViewById(R.id.tv_scroll_guide);

        mActionbar.setOnClickListener(this);
        mcreateMeeting.setOnClickListener(this);
        mJoinMeeting.setOnClickListener(this);
        mJoinCisco.setOnClickListener(this);
        mListView.setOnScrollListener(this);
        mScrollGuide.setOnClickListener(this);

        // Starts in the data layout; refreshListView switches to the no-data layout once a fetch
        // or database load yields an empty list.
        showDataView();

        initGuideLayout();
        initRefresh();
        // The footer is added before initAdapter sets the adapter, the order older ListView
        // versions require for footer views.
        initFooter();
        initAdapter();
    }

    private void initGuideLayout() {
        mGuideLayout1 = (RelativeLayout)findViewById(R.id.rl_meeting_remind_guide_1);
        mIvItem = (ImageView)findViewById(R.id.v_remind_item_bg);
        mIvNext = (ImageView)findViewById(R.id.iv_remind_next);

        mGuideLayout2 = (RelativeLayout)findViewById(R.id.rl_meeting_remind_guide_2);
        mIvItemSwipeRemind = (ImageView)findViewById(R.id.v_remind_item_swipe_under);
        mIvItemSwipeRemindBg = (ImageView)findViewById(R.id.v_remind_item_swipe_to_remind);
        mIvKnown = (ImageView)findViewById(R.id.iv_remind_known);

        mIvNext.setOnClickListener(this);
        mIvKnown.setOnClickListener(this);
    }

    /**
     * Shows the first guide step: both overlays are visible, but the second overlay's swipe image,
     * background and "known" button stay hidden until the user taps next.
     */
    private void showGuideItem() {
        mGuideLayout1.setVisibility(View.VISIBLE);
        mGuideLayout2.setVisibility(View.VISIBLE);
        mIvItemSwipeRemind.setVisibility(View.GONE);
        mIvItemSwipeRemindBg.setVisibility(View.GONE);
        mIvKnown.setVisibility(View.GONE);
    }

    /**
     * Slides the first overlay left by its full width over 250 ms while the swipe background fades
     * from 0 to 1 during 100 to 250 ms, so the second step appears under it.
     */
    private void showGuideItemSwipeToRemind() {
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(mGuideLayout1, "translationX", 0, -mGuideLayout1.getWidth());
        oa1.setDuration(250);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(mIvItemSwipeRemindBg, "alpha", 0f, 1f);
        oa2.setDuration(150);
        oa2.setStartDelay(100);
        set.playTogether(oa1, oa2);
        set.start();
        // The listener is attached after start(), but its callbacks come later on the UI thread,
        // so onAnimationEnd still fires and hides the slid-out first overlay.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mGuideLayout1.setVisibility(View.GONE);
                mGuideLayout2.setVisibility(View.VISIBLE);
                mIvItemSwipeRemind.setVisibility(View.VISIBLE);
                mIvItemSwipeRemindBg.setVisibility(View.VISIBLE);
                mIvKnown.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Reveals the second step's views 100 ms in, the same moment the alpha animation begins,
        // so the fade can be seen rather than the views popping in at the end.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mIvItemSwipeRemind.setVisibility(View.VISIBLE);
                mIvItemSwipeRemindBg.setVisibility(View.VISIBLE);
                mIvKnown.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    /**
     * Tapping the "known" button ends the guide; the swipe background and button stay inside the
     * hidden second overlay.
     */
    private void dismissGuideView() {
        mGuideLayout1.setVisibility(View.GONE);
        mGuideLayout2.setVisibility(View.GONE);
        mIvItemSwipeRemind.setVisibility(View.GONE);
    }


    /**
     * Drops the scroll hint in from 60 dp above its place over 300 ms, then schedules its
     * slide-out after 3 seconds; a tap in between slides it out early.
     */
    private void showScrollGuide() {
        mScrollGuide.setVisibility(View.VISIBLE);
        final ObjectAnimator oa1 = ObjectAnimator.ofFloat(mScrollGuide, "translationY", -UIUtils.dp2px(this, 60), 0);
        oa1.setDuration(300);
        oa1.start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissScrollGuide();
            }
        }, 3000);
    }

    private void dismissScrollGuide() {
        // Only moves the hint back up off its place; its visibility stays VISIBLE.
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(mScrollGuide, "translationY", 0, -UIUtils.dp2px(this, 60));
        oa1.setDuration(300);
        oa1.start();
    }

    /**
     * Swaps to the empty-state layout, which has its own pull-to-refresh, and fills it with
     * today's day of month and weekday.
     */
    private void showNoDataView() {
        LogUtil.logDebug("queryMeetings", "showNoDataView");
        mPullRefreshLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mPullRefreshLayoutNodata.setVisibility(View.VISIBLE);
        mRlNodata.setVisibility(View.VISIBLE);

        long time = System.currentTimeMillis();
        mTvNodataDate.setText(TimeAndTextUtils.formatDayOfMonth(time));
        mTvNodataWeek.setText(TimeAndTextUtils.formatWeekday(time));
    }

    private void showDataView() {
        LogUtil.logDebug("queryMeetings", "showDataView");
        mRlNodata.setVisibility(View.GONE);
        mPullRefreshLayoutNodata.setVisibility(View.GONE);
        mPullRefreshLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the "no history" hint for 3 seconds, then hides it again.
     */
    private void showNohistory() {
        mTvNoHistory.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mTvNoHistory.setVisibility(View.GONE);
            }
        }, 3000);
    }

    private void initRefresh() {
        // One listener serves both refresh layouts, so pulling either the list or the empty state
        // starts an INIT fetch; onLoadMore is left empty because paging is driven from onScroll.
        IPullRefresh.PullRefreshListener refreshListener = new IPullRefresh.PullRefreshListener() {
            @Override
            public void onRefresh(IPullRefresh v) {
                refreshFromRemote(FETCH_TYPE_INIT);
            }

            @Override
            public void onLoadMore() {
            }
        };

        mPullRefreshLayout.setOnRefreshListener(refreshListener);
        mPullRefreshLayoutNodata.setOnRefreshListener(refreshListener);
    }

    private void initAdapter() {
        // Builds the adapter only once; later updates go through setItems instead of a new
        // adapter.
        if (mAdapter == null) {
            mAdapter = new ComingAdapter(this, new ThrottledItemClickListener<Meeting>() {
                @Override
                public void handleItemClick(View view, Meeting meeting) {
                    // If swipe listview is not swiped by user, then click to jump to detail page.
                    // Otherwise, just swipe back.
                    if (mListView.getItemClickEnabled()) {
                        jumpToDetailActivity(meeting);
                    }
                    else {
                        reset();
                    }
                }
            }, new AppointmentComingViewHolder.ActionListener() {
                @Override
                public void onLeftClick(View view, Object data) {
                    onSubscribeClick(view, (Meeting)data);
                }

                @Override
                public void onRightClick(View view, Object data) {
                    onCancelClick(view, (Meeting)data);
                }

                // A notifyStatus of 0 subscribes and 1 unsubscribes; any other value passes the
                // time check and then does nothing.
                public void onSubscribeClick(View view, final Meeting meeting) {
                    // Notifications can be toggled only when more than 5 minutes and 1 second
                    // remain before the start (the "less than 5 min" hint): 5 * 60 * 1000 + 1000 ms.
                    if((meeting.getStartTime() - System.currentTimeMillis()) < 5 * 60 * 1000 + 1000) {
                        ToastManager.show(getString(R.string.qiju_hint_less_than_5_min), Toast.LENGTH_LONG);
                        return;
                    }

                    if (meeting.getNotifyStatus() == 0) {
                        subscribeConferenceInform(meeting);
                    } else if (meeting.getNotifyStatus() == 1) {
                        unsubscribeConferenceInform(meeting);
                    }
                }

                // Upcoming BookedMeetings with a repeat id get the one-or-all popup; passed
                // meetings, liveshows and single meetings go to the plain confirm dialog.
                public void onCancelClick(View view, final Meeting meeting) {
                    if (!meeting.isPassed() && meeting instanceof BookedMeeting) {
                        BookedMeeting m = (BookedMeeting)meeting;
                        if (!TextUtils.isEmpty(m.getRepeatId())) {
                            initCancelPop(m);
                            return;
                        }
                    }


                    showDeleteDialog(meeting);
                }
            });

            // mAllList is still empty here; it is filled once refreshListView runs after the first
            // fetch.
            mAdapter.setItems(mAllList);
            mListView.setAdapter(mAdapter);
        }
    }

    private void initFooter() {
        // Inflated with no parent; the footer shows the paging spinner and text that onNewData
        // updates.
        mFooterView = getLayoutInflater().inflate(R.layout.footer, null);
        mLoading = (ProgressBar) mFooterView.findViewById(R.id.progress);
        mFooterText = (TextView) mFooterView.findViewById(R.id.tv_content);
        mListView.addFooterView(mFooterView);
    }

    private void jumpToCreateActivity() {
        Intent intent = new Intent(this, CreateMeetingActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CREATE_MEETING);
    }

    private void jumpToJoinActivity() {
        Intent intent = new Intent(this, JoinRoomActivity.class);
        startActivity(intent);
    }

    /**
     * Only meeting detail results are read back in onActivityResult; a Meeting of any other
     * subtype opens nothing.
     */
    private void jumpToDetailActivity(Meeting meeting) {
        if (meeting instanceof BookedMeeting) {
            Intent intent = new Intent(this, MeetingDetailActivity.class);
            intent.putExtra("MeetingInfo", (BookedMeeting) meeting);
            startActivityForResult(intent, REQUEST_CODE_MEETING_DETAIL);
        } else if (meeting instanceof BookedLiveshow) {
            Intent intent = new Intent(this, LiveshowDetailActivity.class);
            intent.putExtra("LiveshowInfo", (BookedLiveshow) meeting);
            startActivityForResult(intent, REQUEST_CODE_LIVESHOW_DETAIL);
        }
    }

    private void jumpToShakeOffActivity() {
        Intent intent = new Intent(this, ShakeOffActivity.class);
        startActivity(intent);
    }

    private void jumpToHistoryActivity() {
        Intent intent = new Intent(this, HistoryMeetingsActivity.class);
        startActivity(intent);
    }

    /**
     * Verifies or updates the Cisco plugin under a non-cancelable progress dialog, then checks
     * intranet access before opening CiscoActivity; an update error only closes the dialog.
     */
    private void joinCiscoMeeting() {
        final BaseProgressDialog dialog
                = BaseProgressDialog.show(MeetingsActivity.this, null,
                        getResources().getString(R.string.qiju_cisco_plugin_verify), false);

        PluginUpdateManager.checkAndUpdate(QijuApp.getApp(), new FalconCheckListener() {
            @Override
            public void onNoUpdate() {
                // Each plugin callback hops to the UI thread with runOnUiThread before touching
                // the dialog or starting the network check.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkInternalNetWork(dialog);
                    }
                });
            }

            @Override
            public void onUpdateStart() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.setHintText(MeetingsActivity.this.getResources().getString(R.string.qiju_cisco_plugin_downloading));
                        }
                    }
                });
            }

            @Override
            public void onUpdateProgress(final float progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress below 1.0 is shown as a whole percent, e.g. 0.425 becomes
                        // "42%"; 1.0 or more switches the hint to installing.
                        if(progress < 1.0f) {
                            if (dialog != null) {
                                dialog.setHintText(MeetingsActivity.this.getResources().getString(R.string.qiju_cisco_plugin_download_progress) + (int) (progress * 100) + "%");
                            }
                        }
                        else {
                            if (dialog != null) {
                                dialog.setHintText(MeetingsActivity.this.getResources().getString(R.string.qiju_cisco_plugin_installing));
                            }
                        }
                    }
                });
            }

            @Override
            public void onUpdateSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkInternalNetWork(dialog);
                    }
                });
            }

            @Override
            public void onUpdateError(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes the dialog either way; on success the reported Boolean goes to CiscoActivity as the
     * "isIntranet" extra, on error only a retry toast is shown.
     */
    private void checkInternalNetWork(final BaseProgressDialog dialog) {
        ContactApi.checkIntranet(this, QijuApp.getUserInfo().getUserId(), new UIUtils.UIResponseCallback2<Boolean>() {
            @Override
            public void uiCallback(Context context, Boolean isIntranet) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                Intent intent = new Intent();
                intent.setClass(MeetingsActivity.this, CiscoActivity.class);
                intent.putExtra("isIntranet", isIntranet);
                startActivity(intent);
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String errorMessage) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                ToastManager.show(MeetingsActivity.this.getResources().getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
            }
        });

    }

    /**
     * Database fallback for a failed INIT fetch: meetings ending after now, starting at offset 0
     * and limited to one page of 20; it replaces mMeetingList with the list the DAO returns.
     */
    private void updateMeetingListFromDB() {
        mMeetingList = MeetingEventDao.queryEndingAfter(System.currentTimeMillis(), 0, mPageSize);
    }

    /**
     * Fills mLiveShowList from the scheduled-event table, using the same time cutoff and page size
     * as the meeting query.
     */
    private void updateLiveshowListFromDB() {
        mLiveShowList = ScheduledEventDao.queryEndedAfter(System.currentTimeMillis(), 0, mPageSize);
    }

    /**
     * Rebuilds mAllList from both source lists, marks each item passed when its end time is before
     * now, and picks the data or no-data layout. The first-run guide is shown once, and the
     * preference is set right away so it never shows again.
     */
    private void refreshListView() {
        mAllList.clear();
        // Sorting goes into a temporary list and is copied in afterwards, so mAllList gets a
        // single bulk add instead of being sorted in place.
        List<Meeting> allList = new ArrayList<>();
        allList.addAll(mMeetingList);
        allList.addAll(mLiveShowList);

        // Meetings and liveshows are merged into one list ordered by
        // Meeting.DescendingStartTimeComparator.
        Collections.sort(allList, new Meeting.DescendingStartTimeComparator());
        mAllList.addAll(allList);

        if (mAllList == null || mAllList.isEmpty()) {
            showNoDataView();
        }
        else {
            for (Meeting m : mAllList) {
                m.setPassed(m.getEndTime() < System.currentTimeMillis());
            }
            mAdapter.setItems(mAllList);
            showDataView();
        }

        if (!UserPrefs.isGuideShown(QijuApp.getContext())) {
            showGuideItem();
            UserPrefs.setGuideShown(QijuApp.getContext(), true);
        }
    }

    /**
     * Runs after every fetch callback: it stops both refresh spinners, sets the footer to "no
     * more" or "load more", rebuilds the list and closes the loading dialog.
     */
    private void onNewData(BaseProgressDialog dialog) {
        // Both fetch callbacks clear bIsLoadingMeetings before calling here, so this guard only
        // returns early if a new fetch has already started.
        if (bIsLoadingMeetings) {
            return;
        }

        mPullRefreshLayout.setRefreshing(false);
        mPullRefreshLayoutNodata.setRefreshing(false);

        if (mNoMoreData) {
            mLoading.setVisibility(View.GONE);
            mFooterText.setText(QijuApp.getContext().getResources().getString(R.string.qiju_footer_no_more_meetings));
            mFooterText.setTextColor(getResources().getColor(R.color.qiju_color_cccccc));
        } else {
            // A visible spinner is what later lets loadMoreData page, so this branch is what turns
            // paging on.
            mLoading.setVisibility(View.VISIBLE);
            mFooterText.setText(QijuApp.getContext().getResources().getString(R.string.qiju_footer_load_more));
            mFooterText.setTextColor(getResources().getColor(R.color.qiju_color_3aca77));
        }

        refreshListView();

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Fetches one page of meetings from the server; the remote result replaces (INIT) or extends
     * (FUTRURE) mMeetingList, and each page is also written to the meeting table.
     */
    private void refreshFromRemote(int fetchType) {
        LogUtil.logDebug("queryMeetings", "refreshFromRemote fetchType = " + fetchType);

        // Returns before the dialog is created, so an ignored call shows no second progress
        // dialog.
        if (bIsLoadingMeetings) {
            return;
        }
        bIsLoadingMeetings = true;

        long time = System.currentTimeMillis();
        int direction = 1;
        if (fetchType == FETCH_TYPE_FUTRURE) {
            // mMeetingList is sorted by descending start time, so its last entry is the
            // earliest-starting meeting loaded so far, and the next page is requested from that
            // time with direction 0.
            time = mMeetingList.get(mMeetingList.size() - 1).getStartTime();
            direction = 0;
        }

        final BaseProgressDialog dialog
                = BaseProgressDialog.show(MeetingsActivity.this, null,
                        getResources().getString(R.string.qiju_hint_loading), false);

        ContactApi.fetchMeetings(this, QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(), time, mPageSize, 1, direction,
                new UIUtils.UIResponseCallback2<List<BookedMeeting>>() {
                    @Override
                    public void uiCallback(Context context, List<BookedMeeting> meetingInfos) {
                        bIsLoadingMeetings = false;
                        List<BookedMeeting> meetingList = new ArrayList<>();

                        if (meetingInfos != null && meetingInfos.size() > 0) {
                            LogUtil.logDebug("queryMeetings", "result meetingInfos size = " + meetingInfos.size());

                            // Each server item is copied with the BookedMeeting copy constructor
                            // before it is sorted, stored and saved.
                            for (BookedMeeting m : meetingInfos) {
                                meetingList.add(new BookedMeeting(m));
                            }

                            Collections.sort(meetingList, new Meeting.DescendingStartTimeComparator());
                        }

                        // INIT clears the old meetings only after a successful response, so a
                        // failed pull keeps the current rows on the error path.
                        if (fetchType == FETCH_TYPE_INIT) {
                            mMeetingList.clear();
                        }
                        // A FUTRURE page is sorted on its own and appended after the existing
                        // rows; refreshListView sorts the full merged list again.
                        mMeetingList.addAll(meetingList);
                        MeetingEventDao.saveAll(meetingList);

                        // Example: 20 results mean another page may exist, so the spinner stays; 7
                        // results set mNoMoreData and the footer reads "no more".
                        mNoMoreData = (meetingList == null || meetingList.size() < mPageSize);
                        mLastFetchFailed = false;

                        onNewData(dialog);
                    }

                    @Override
                    public void uiCallbackError(Context context, String errorCode, String errorMessage) {
                        // Only an INIT failure reloads from the database; a failed FUTRURE page
                        // leaves mMeetingList as it was.
                        if(fetchType == FETCH_TYPE_INIT) {
                            updateMeetingListFromDB();
                        }

                        // After an error the footer spinner still shows, but mLastFetchFailed
                        // blocks loadMoreData until a later fetch succeeds, for example a pull to
                        // refresh.
                        mNoMoreData = false;
                        mLastFetchFailed = true;
                        bIsLoadingMeetings = false;

                        onNewData(dialog);
                        ToastManager.show(getResources().getString(R.string.qiju_meetings_refresh_list_failure), Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Uses the stored usId when there is one; otherwise fetches it by session id first; with
     * neither id, nothing is sent.
     */
    private void subscribeConferenceInform(Meeting meeting) {
        if (!TextUtils.isEmpty(meeting.getUsId())) {
            subscribeConferenceInformInternal(meeting);
        } else if (!TextUtils.isEmpty(meeting.getSessionId())) {
            // For some items, usid may be null. Get usid with api.
            subscribeOrUnsubscribeWithNotNullUsid(meeting, true);
        }
    }

    private void unsubscribeConferenceInform(Meeting meeting) {
        if (!TextUtils.isEmpty(meeting.getUsId())) {
            unsubscribeConferenceInformInternal(meeting);
        } else if (!TextUtils.isEmpty(meeting.getSessionId())) {
            // For some items, usid may be null. Get usid with api.
            subscribeOrUnsubscribeWithNotNullUsid(meeting, false);
        }
    }

    /**
     * Writes the fetched usId onto the meeting object before the subscribe or unsubscribe call,
     * since both read it from there; a failed lookup is dropped without any message.
     */
    private void subscribeOrUnsubscribeWithNotNullUsid(final Meeting meeting, final boolean subscribe) {
        ContactApi.fetchUsId(this, QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(), meeting.getSessionId(), new UIUtils.UIResponseCallback2<String>() {
            @Override
            public void uiCallback(Context context, String usId) {
                meeting.setUsId(usId);
                if (subscribe) {
                    subscribeConferenceInformInternal(meeting);
                } else {
                    unsubscribeConferenceInformInternal(meeting);
                }
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String errorMessage) {
            }
        });
    }

    /**
     * On success the local notifyStatus is flipped through updateAppointment; an error code of
     * "NETWORK001" gets the network toast, and any other error gets the generic retry toast.
     */
    private void subscribeConferenceInformInternal(final Meeting meeting) {
        UIUtils.UIResponseCallback2<Void> callback = new UIUtils.UIResponseCallback2<Void>() {
            @Override
            public void uiCallback(Context context, Void aVoid) {
                onSubscribeSuccess(context, aVoid);
            }

            public void onSubscribeSuccess(Context context, Void aVoid) {
                updateAppointment(meeting);
                ToastManager.show(getString(R.string.qiju_hint_conf_subscribe_success), Toast.LENGTH_LONG);
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String errorMessage) {
                if ("NETWORK001".equals(errorCode)) {
                    LogUtil.logWarn(TAG, "subscribe conference notification failure. Network error.");
                    ToastManager.show(getString(R.string.qiju_hint_network_error), Toast.LENGTH_SHORT);
                } else {
                    LogUtil.logWarn(TAG, "subscribe conference notification failure");
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }
            }
        };

        ContactApi.subscribeNotice(this, QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(), meeting.getUsId(), callback);
    }

    /**
     * Mirror of the subscribe path: success flips notifyStatus back through updateAppointment, and
     * errors are split the same way on "NETWORK001".
     */
    private void unsubscribeConferenceInformInternal(final Meeting meeting) {
        UIUtils.UIResponseCallback2<Void> callback = new UIUtils.UIResponseCallback2<Void>() {
            @Override
            public void uiCallback(Context context, Void aVoid) {
                onUnsubscribeSuccess(context, aVoid);
            }

            public void onUnsubscribeSuccess(Context context, Void aVoid) {
                updateAppointment(meeting);
                ToastManager.show(getString(R.string.qiju_hint_conf_unsubscribe_success), Toast.LENGTH_LONG);
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String errorMessage) {
                if ("NETWORK001".equals(errorCode)) {
                    LogUtil.logWarn(TAG, "unsubscribe conference notification failure. Network error.");
                    ToastManager.show(getString(R.string.qiju_hint_network_error), Toast.LENGTH_SHORT);
                } else {
                    LogUtil.logWarn(TAG, "unsubscribe conference notification failure");
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }
            }
        };

        ContactApi.unsubscribeNotice(this, QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(), meeting.getUsId(), callback);
    }

    private void updateAppointment(Meeting meeting) {
        // The status is flipped once, 1 to 0, any other value to 1, on the meeting object itself.
        // Rows are matched by session id, and every row with the same session id is replaced by
        // that object.
        if (meeting.getNotifyStatus() == 1) {
            meeting.setNotifyStatus(0);
        } else {
            meeting.setNotifyStatus(1);
        }
        // setItems runs inside the loop once for every row matched.
        for (int i = 0; i < mAllList.size(); i++) {
            if (mAllList.get(i).getSessionId().equals(meeting.getSessionId())) {
                mAllList.set(i, meeting);
                mAdapter.setItems(mAllList);
            }
        }

    }

    /**
     * Which two titles appear depends on whether the current user is the meeting's uid; the icons
     * are the same either way, and the chosen option is passed to cancelRepeatMeeting as the
     * cancel type.
     */
    private void initCancelPop(final BookedMeeting meeting) {
        String[] titles = null;

        // cancel
        if (meeting.getUid() == QijuApp.getUserInfo().getUserId()) {
            titles = new String[] {
                    getResources().getString(R.string.qiju_meetings_repeat_cancel_confirm_msg),
                    getResources().getString(R.string.qiju_meetings_repeat_cancel_all_confirm_msg)
            };
        }
        // delete
        else {
            titles = new String[] {
                    getResources().getString(R.string.qiju_meetings_repeat_delete_confirm_msg),
                    getResources().getString(R.string.qiju_meetings_repeat_delete_all_confirm_msg)
            };
        }

        int[] icons = new int[] {
                R.mipmap.qiju_meeting_repeat_cancel_icon,
                R.mipmap.qiju_meeting_repeat_cancel_all_icon
        };

        ActionPopupWindow actionPopupWindow = new ActionPopupWindow(this, titles, icons, new ActionPopupWindow.CancelOptionListener() {
            @Override
            public void onOptionSelected(Context context, int option) {
                cancelRepeatMeeting(meeting, option);
            }
        });

        // Anchored to the root layout at the bottom center of the screen.
        actionPopupWindow.showAtLocation(mRlBase, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Passed meetings get "delete" wording and upcoming ones get "cancel" wording; the first
     * button only closes the dialog, and the second closes it and calls deleteMeeting.
     */
    private void showDeleteDialog(final Meeting meeting) {
        final boolean passed = meeting.isPassed();
        String message = passed ? getResources().getString(R.string.qiju_meetings_delete_confirm_msg) : getResources().getString(R.string.qiju_meetings_cancel_confirm_msg);

        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
        builder
                .setTitle(getString(passed ? R.string.qiju_hint_conf_delete : R.string.qiju_hint_conf_cancel))
                .setMessage(message)
                .setCancelable(true)
                .setItems(
                        new String[]{getResources().getString(R.string.qiju_hint_no), getResources().getString(R.string.qiju_hint_yes)},
                        new DialogInterface.OnClickListener[]{
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        deleteMeeting(meeting);
                                    }
                                }
                        }
                )
                .create().show();
    }

    /**
     * passed is read once here, so the success or failure toast uses the same delete or cancel
     * wording the dialog showed.
     */
    private void deleteMeeting(final Meeting meeting) {
        final boolean passed = meeting.isPassed();
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(MeetingsActivity.this, null, getResources().getString(R.string.qiju_hint_loading), false);
        // The server delete is keyed by usId; local rows and calendar events change only in the
        // success callback, through deleteMeetingSuccess.
        ContactApi.deleteMeetingRemote(MeetingsActivity.this, QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(), meeting.getUsId(), new UIUtils.UIResponseCallback2<Void>() {
            @Override
            public void uiCallback(Context context, Void aVoid) {
                onDeleteSuccess(context, aVoid);
            }

            public void onDeleteSuccess(Context context, Void aVoid) {
                List<Meeting> meetingList = new ArrayList<>();
                meetingList.add(meeting);
                deleteMeetingSuccess(meetingList);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastManager.show(passed ? getResources().getString(R.string.qiju_meetings_delete_success) : getResources().getString(R.string.qiju_meetings_cancel_success), Toast.LENGTH_SHORT);
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String errorMessage) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastManager.show(passed ? getResources().getString(R.string.qiju_meetings_delete_failure) : getResources().getString(R.string.qiju_meetings_cancel_failure), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Sends the chosen scope (0 current, 1 all) with the repeat id; ownership decides whether the
     * toasts say cancel or delete.
     */
    private void cancelRepeatMeeting(final BookedMeeting meeting, final int type) {
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(MeetingsActivity.this, null, getResources().getString(R.string.qiju_hint_loading), false);
        ContactApi.cancelRepeatRemote(MeetingsActivity.this, QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(), meeting.getUsId(), type, meeting.getRepeatId(), new UIUtils.UIResponseCallback2<Void>() {
            @Override
            public void uiCallback(Context context, Void aVoid) {
                onCancelSuccess(context, aVoid);
            }

            public void onCancelSuccess(Context context, Void aVoid) {
                List<Meeting> meetingList = new ArrayList<>();

                if (type == CANCEL_REPEAT_TYPE_CURRENT) {
                    meetingList.add(meeting);
                }
                else {
                    // For "all", the local rows come from the database by repeat id and this
                    // meeting's start time, not from the on-screen list.
                    meetingList.addAll(MeetingEventDao.queryByRepeatId(meeting.getRepeatId(), meeting.getStartTime()));
                }
                deleteMeetingSuccess(meetingList);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                String msg;
                if (type == CANCEL_REPEAT_TYPE_CURRENT) {
                    msg = meeting.getUid() == QijuApp.getUserInfo().getUserId() ? getResources().getString(R.string.qiju_meetings_cancel_success) : getResources().getString(R.string.qiju_meetings_delete_success);
                }
                else {
                    msg = meeting.getUid() == QijuApp.getUserInfo().getUserId() ? getResources().getString(R.string.qiju_meetings_repeat_cancel_success) : getResources().getString(R.string.qiju_meetings_repeat_delete_success);
                }
                ToastManager.show(msg, Toast.LENGTH_SHORT);
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String errorMessage) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                String msg = meeting.getUid() == QijuApp.getUserInfo().getUserId() ? getResources().getString(R.string.qiju_meetings_cancel_failure) : getResources().getString(R.string.qiju_meetings_delete_failure);
                ToastManager.show(msg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Removes each meeting from its own table and in-memory list by type, deletes the matching
     * calendar events, and then rebuilds the screen.
     */
    private void deleteMeetingSuccess(List<Meeting> meetingList) {
        for (Meeting meeting : meetingList) {
            if (meeting instanceof BookedMeeting) {
                MeetingEventDao.delete((BookedMeeting) meeting);
                // Removal from the in-memory list is by usId, so it works even when the object
                // passed in came from the database rather than from mMeetingList.
                removeMeetingByUsId(meeting.getUsId());
            } else if (meeting instanceof BookedLiveshow) {
                ScheduledEventDao.delete((BookedLiveshow) meeting);
                removeLiveshowByUsId(meeting.getUsId());
            }
        }

        // Calendar deletion results are ignored in both callbacks; the list refresh below does not
        // wait for them.
        CalendarUtils.deleteEvents(this, meetingList, new CalendarUtils.CalendarCallback<List<Long>>() {
            @Override
            public void onSuccess(List<Long> eventIdList) {

            }

            @Override
            public void onError(String errorMsg) {

            }
        });

        refreshListView();
    }

    /**
     * Uses equalsIgnoreCase on the given id, so case differences still match; only the first
     * matching meeting is removed.
     */
    private void removeMeetingByUsId(String usId) {
        int index = -1;
        for(int i=0; i<mMeetingList.size(); i++) {
            if(usId.equalsIgnoreCase(mMeetingList.get(i).getUsId())) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            mMeetingList.remove(index);
        }
    }

    /**
     * Same first-match, case-insensitive removal as removeMeetingByUsId, but on the liveshow list.
     */
    private void removeLiveshowByUsId(String usId) {
        int index = -1;
        for(int i=0; i<mLiveShowList.size(); i++) {
            if(usId.equalsIgnoreCase(mLiveShowList.get(i).getUsId())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            mLiveShowList.remove(index);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Shows the scroll hint once, the first time the top visible row moves down, e.g. from 0
        // to 1; the saved preference stops it from ever showing again.
        if(firstVisibleItem > mLastFirstVisibleIndex && mLastFirstVisibleIndex >= 0 && !UserPrefs.isScrollGuideShown(QijuApp.getContext())) {
            showScrollGuide();
            UserPrefs.setScrollGuideShown(QijuApp.getContext(), true);
        }
        // Absolute position of the last visible row, footer included; loadMoreData compares it
        // with the adapter count.
        mLastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        mLastFirstVisibleIndex = firstVisibleItem;

        // Paging is checked on every scroll callback; loadMoreData itself decides whether a fetch
        // is due.
        if (mAllList.size() > 0) {
            loadMoreData();
            mActionbar.setTitle(TimeAndTextUtils.formatDateWithYear(mAllList.get(firstVisibleItem).getStartTime()));
        }
    }

    /**
     * Fetches the next page only when the last visible position equals the adapter count, where
     * the footer sits when the list has no headers, the last fetch did not fail and the footer
     * spinner is showing. refreshFromRemote's own guard then prevents a second request while one
     * is in flight.
     */
    private void loadMoreData() {
        if (mLastVisibleIndex <= 0 || mLastFetchFailed || mLastVisibleIndex != mAdapter.getCount()
                || mLoading == null || mLoading.getVisibility() != View.VISIBLE) {
            return;
        }
        refreshFromRemote(FETCH_TYPE_FUTRURE);
    }
}
