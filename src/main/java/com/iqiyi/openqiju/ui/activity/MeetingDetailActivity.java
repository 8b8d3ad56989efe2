/*
 * Shows one booked meeting taken from the "MeetingInfo" intent extra and lets the user join it,
 * create it again, share it, or open its recording or document. initData fills the text rows and
 * turns the attendee JSON into display names, some of which are refined later by name-lookup
 * callbacks. It also sizes the info panel by adding dp to mHeight as rows become visible, with a
 * cap of 300. Three asynchronous requests fill fields after the first layout: share URL, video URL
 * and pad info. The video and pad callbacks show their row and re-apply the panel height.
 * initViews must run before initData, because initData writes straight into the views it looks up.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.GeneralActionCallback;
import com.iqiyi.openqiju.listener.PeerNameUpdateListener;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.MeetingRepeat;
import com.iqiyi.openqiju.model.StringTriple;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.widget.popupwindow.SharePopupWindow;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meeting detail layer: join, recreate or share a meeting.
 */
public class MeetingDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MeetingDetailActivity.class.getSimpleName();

    /**
     * Set as the result just before this screen finishes, when a passed meeting is opened again in
     * CreateMeetingActivity.
     */
    public static final int MEETING_DETAIL_RESULT_RECREATE = 100;
    public static final int MEETING_DETAIL_RESULT_DISMISS = 101;

    private View mGlobalView;
    private TextView mTvSubject;
    private TextView mTvRepeat;
    private TextView mTvInitiator;
    private TextView mTvStart;
    private TextView mTvDuration;
    private TextView mTvMeetingKey;
    private TextView mTvAttendee;
    private Button mBtnJoin;
    private FrameLayout mFlInfo;
    private ImageView mIvVideo;
    private ImageView mIvDoc;
    private ImageView mIvShare;

    private View mMeetingDurationView;
    private View mMeetingKeyView;
    private View mMeetingAttendeeView;
    private View mMeetingVideoView;
    private View mMeetingDocView;

    private BookedMeeting mMeetingInfo;
    /**
     * Name-lookup callbacks replace entries by index while updateAttendee iterates the list;
     * copy-on-write iteration works on a snapshot, so it never throws
     * ConcurrentModificationException.
     */
    private List<String> mAttendeeNames = new CopyOnWriteArrayList<>();
    private String mMeetingVideoUrl;
    private String mMeetingPadUrl;
    private boolean mPassed;     // Passed meeting has different display
    private String mShareUrl = null;
    /**
     * Panel height in dp, built up from 100 by the rows shown and clamped to 300 by
     * updateScrollViewHeight before it is applied.
     */
    private int mHeight = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_detail);
        initViews();
        // initViews comes first because initData sets text and visibility on the views it looks
        // up.
        initData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is passed in directly, because getIntent() keeps returning the first
        // intent unless setIntent is called.
        initData(intent);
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_top:
        case R.id.iv_close:
            finish();
            break;
        case R.id.iv_share:
            showShareDialog();
            break;
        case R.id.btn_join_meeting:
            // mPassed comes from initData; a passed meeting cannot be joined, so the same button
            // offers to create it again.
            if (mPassed) {
                jumpToCreateActivity();
            } else {
                // On success the detail screen closes; on failure the reason text is shown as a
                // toast and the screen stays open.
                ShareUtils.joinMeeting(MeetingDetailActivity.this,
                        mMeetingInfo.getRoomId(),
                        mMeetingInfo.getSessionId(),
                        mMeetingInfo.getAccess(),
                        new GeneralActionCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean joined) {
                                MeetingDetailActivity.this.finish();
                            }
                            @Override
                            public void onFailure(String reason) {
                                ToastManager.show(reason, 0);
                            }
                        });
            }
            break;
        case R.id.rl_meeting_video:
            jumpToMeetingVideo();
            break;
        case R.id.rl_meeting_doc:
            jumpToMeetingPad();
            break;
        default:
            break;
        }
    }

    private void initViews() {
        View rlTop = findViewById(R.id.rl_top);
        ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
        mIvShare = (ImageView) findViewById(R.id.iv_share);
        mIvVideo = (ImageView) findViewById(R.id.iv_meeting_video_button);
        mIvDoc = (ImageView) findViewById(R.id.iv_meeting_doc_button);
        mBtnJoin = (Button) findViewById(R.id.btn_join_meeting);
        mGlobalView = findViewById(R.id.ll_global);
        mMeetingDurationView = findViewById(R.id.rl_duration);
        mMeetingKeyView = findViewById(R.id.rl_meeting_key);
        mMeetingAttendeeView = findViewById(R.id.rl_attendee);
        mMeetingVideoView = findViewById(R.id.rl_meeting_video);
        mMeetingDocView = findViewById(R.id.rl_meeting_doc);

        mFlInfo = (FrameLayout) findViewById(R.id.fl_info);
        mTvSubject = (TextView) findViewById(R.id.tv_subject_content);
        mTvRepeat = (TextView) findViewById(R.id.tv_repeat_content);
        mTvInitiator = (TextView) findViewById(R.id.tv_initiator_content);
        mTvStart = (TextView) findViewById(R.id.tv_start_time_content);
        mTvDuration = (TextView) findViewById(R.id.tv_duration_content);
        mTvMeetingKey = (TextView) findViewById(R.id.tv_meeting_key_content);
        mTvAttendee = (TextView) findViewById(R.id.tv_attendee_content);

        rlTop.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        mIvShare.setOnClickListener(this);
        mBtnJoin.setOnClickListener(this);
        mMeetingVideoView.setOnClickListener(this);
        mMeetingDocView.setOnClickListener(this);
    }

    private void initData(Intent intent) {
        // May be null; in that case only the default panel height is applied and no request is
        // sent.
        mMeetingInfo = intent.getParcelableExtra("MeetingInfo");

        if (mMeetingInfo != null) {
            long startTime = mMeetingInfo.getStartTime();
            long endTime = mMeetingInfo.getEndTime();
            String date = TimeAndTextUtils.formatRelativeTime(this, startTime);
            // The end-to-start difference is divided by 1000 before formatting, e.g. a difference
            // of 5400000 is passed as 5400.
            String duration = TimeAndTextUtils.formatDuration(this, (endTime - startTime) / 1000);

            // Change nick to contact's name
            Contact contact = PeerNameUtils.getContact(mMeetingInfo.getUid());
            // A matching local contact's display name takes precedence over the nickname stored on
            // the meeting.
            String nick = (contact != null) ? contact.getDisplayName() : mMeetingInfo.getNickname();
            String attendees = mMeetingInfo.getAttendees();
            JSONArray array = null;
            // If the attendees string is empty or not valid JSON, array stays null, no names are
            // collected and the attendee text is left unchanged.
            if (!TextUtils.isEmpty(attendees)) {
                try {
                    array = new JSONArray(attendees);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Cleared first so that a second initData from onNewIntent replaces the old names
            // instead of appending to them.
            mAttendeeNames.clear();
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    // optInt yields 0 when "type" is missing, so such entries fall to the default
                    // branch and are treated as user ids.
                    int type = obj.optInt("type");
                    String nameId = obj.optString("value");
                    String displayName;
                    switch (type) {
                    case 2:
                        // PhoneNumber
                        displayName = nameId;
                        break;
                    case 1:
                        // RoomName
                        displayName = nameId;
                        // Keeps the text after the first dash: "abc-Board" gives "Board" and
                        // "a-b-c" gives "b". "x-" splits to one part because trailing empty
                        // strings are dropped, so it stays as "x-".
                        if (displayName.contains("-")) {
                            String[] parts = displayName.split("-");
                            if (parts.length > 1) {
                                displayName = parts[1];
                            }
                        }
                        break;
                    default:
                        // Myself
                        if (String.valueOf(QijuApp.getCurrentUser().getUserId()).equals(nameId)) {
                            displayName = QijuApp.getCurrentUser().getNickname();
                        } else {
                            // Captured so the callback can replace exactly the entry that is added
                            // at position i below.
                            final int index = i;
                            // Returns a name to show at once; the listener may later deliver the
                            // full name, which is written back into the list and redisplayed. The
                            // size check skips updates whose slot does not exist yet or was
                            // removed by a later clear.
                            displayName = PeerNameUtils.resolvePeerNameFromString(nameId, new PeerNameUpdateListener() {
                                @Override
                                public void onPeerNameUpdate(String peerCompleteName) {
                                    // Attention: Out of dynamic length of attendee list,
                                    // update failed, but still trying!
                                    if (mAttendeeNames != null && mAttendeeNames.size() > index) {
                                        mAttendeeNames.set(index, peerCompleteName);
                                        updateAttendee(mAttendeeNames);
                                    }
                                }
                            });
                        }
                        break;
                    }
                    // Added in loop order, so entry i always sits at index i, as the lookup
                    // callback expects.
                    mAttendeeNames.add(displayName);
                }
                updateAttendee(mAttendeeNames);
            }

            mPassed = mMeetingInfo.isPassed();
            mTvSubject.setText(mMeetingInfo.getTopic());
            mTvInitiator.setText(nick);
            mTvStart.setText(date);
            mTvDuration.setText(duration);
            mTvMeetingKey.setText(mMeetingInfo.getRoomName());
            mBtnJoin.setText(getString(mPassed? R.string.qiju_meetings_create_again_btn : R.string.qiju_meetings_join_meeting_btn));
            // Priority 1 hides the duration and attendee rows and adds no height. Otherwise 100 dp
            // is added, and the attendee row grows to (2 + n) * 25 dp. For example, 3 names make
            // the row 125 dp and add 75 to mHeight.
            if(mMeetingInfo.getPriority() == 1){
                mMeetingDurationView.setVisibility(View.GONE);
                mMeetingAttendeeView.setVisibility(View.GONE);
            } else {
                mHeight += 100;
                if(mAttendeeNames.size() > 0){
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mMeetingAttendeeView.getLayoutParams();
                    lp.height = UIUtils.dp2px(this,2*25 + mAttendeeNames.size() * 25);
                    mMeetingAttendeeView.setLayoutParams(lp);
                    mHeight += mAttendeeNames.size() * 25;
                }
            }
            // A passed meeting has no key row, no share icon and no share-URL request. Otherwise
            // 50 dp is added for the key row, and mShareUrl is filled in whenever the request
            // returns.
            if(mPassed){
                mMeetingKeyView.setVisibility(View.GONE);
                mIvShare.setVisibility(View.GONE);
            }else{
                mHeight += 50;
                ContactApi.requestShareUrl(this, QijuApp.getCurrentUser().getUserId(), QijuApp.getCurrentUser().getToken(), mMeetingInfo.getUsId(), new UIUtils.UIResponseCallback2<String>(){
                    @Override
                    public void uiCallback(Context context, String obj) {
                        mShareUrl = obj;
                    }
                    @Override
                    public void uiCallbackError(Context context, String error, String errorHint) {
                    }
                });
            }

            // Hidden until updateRepeat has a repeat name to show, and stays hidden if the
            // repeat-type request fails.
            mTvRepeat.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(mMeetingInfo.getRepeatId())) {
                updateRepeat();
            }
        }

        // The requests below need the meeting's usId, so without a meeting only the current height
        // is applied.
        if (mMeetingInfo == null) {
            updateScrollViewHeight();
            return;
        }

        ContactApi.requestVideoUrl(this, QijuApp.getCurrentUser().getUserId(), QijuApp.getCurrentUser().getToken(), mMeetingInfo.getUsId(), new UIUtils.UIResponseCallback2<String>() {
            @Override
            public void uiCallback(Context context, String videoUrl) {
                // The row is shown and 50 dp added only for a non-empty URL; otherwise the row
                // keeps its current visibility.
                if (!TextUtils.isEmpty(videoUrl)) {
                    mMeetingVideoView.setVisibility(View.VISIBLE);
                    mMeetingVideoUrl = videoUrl;
                    mHeight += 50;
                    updateScrollViewHeight();
                }
            }

            @Override
            public void uiCallbackError(Context context, String error, String errorHint) {
                mMeetingVideoView.setVisibility(View.GONE);
            }
        });

        ContactApi.requestPadInfo(this, QijuApp.getCurrentUser().getUserId(), QijuApp.getCurrentUser().getToken(), mMeetingInfo.getUsId(), new UIUtils.UIResponseCallback2<StringTriple>() {
            @Override
            public void uiCallback(Context context, StringTriple padInfo) {
                mMeetingDocView.setVisibility(View.VISIBLE);
                // The pad URL is the second value of the triple, plus a sessionID query parameter
                // taken from the third value.
                mMeetingPadUrl = padInfo.getSecond() + "?sessionID=" + padInfo.getThird();
                mHeight += 50;
                updateScrollViewHeight();
            }

            @Override
            public void uiCallbackError(Context context, String error, String errorHint) {
                mMeetingDocView.setVisibility(View.GONE);
            }
        });

        // Applies the height known so far; the video and pad callbacks add their rows and apply it
        // again.
        updateScrollViewHeight();
    }

    /**
     * Builds one line per name, in list order. Names longer than 13 characters are cut to 12 and
     * followed by "...", so a 14-character name shows 12 characters and "...", while a
     * 13-character name is kept whole. The final newline is then removed.
     */
    private void updateAttendee(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for(String item: names) {
            if(item.length() > 13) {
                sb.append(item.substring(0, 12));
                sb.append("...");
                sb.append('\n');
            }
            else {
                sb.append(item);
                sb.append('\n');
            }
        }
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        mTvAttendee.setText(sb.toString());
    }

    private void updateScrollViewHeight() {
        // The clamped value is stored back, so later +50 steps from callbacks start from at most
        // 300 and are clamped again.
        mHeight = (mHeight > 300)? 300 : mHeight;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFlInfo.getLayoutParams();
        lp.height = UIUtils.dp2px(this,mHeight);
        mFlInfo.setLayoutParams(lp);
    }


    private void updateRepeat() {
        // Repeat types are cached on QijuApp. They are fetched only when the cache is empty, and
        // the row is filled once they arrive.
        if (QijuApp.getRepeatTypes().isEmpty()) {
            ContactApi.requestRepeatTypes(this, QijuApp.getCurrentUser().getUserId(), QijuApp.getCurrentUser().getToken(), new UIUtils.UIResponseCallback2<List<MeetingRepeat>>() {
                @Override
                public void uiCallback(Context context, List<MeetingRepeat> repeatList) {
                    QijuApp.setRepeatTypes(repeatList);
                    updateRepeat(mMeetingInfo.getRepeatType());
                    mTvRepeat.setVisibility(View.VISIBLE);
                }

                @Override
                public void uiCallbackError(Context context, String error, String errorHint) {
                    mTvRepeat.setVisibility(View.GONE);
                }
            });
        } else {
            updateRepeat(mMeetingInfo.getRepeatType());
            mTvRepeat.setVisibility(View.VISIBLE);
        }
    }

    private void updateRepeat(String repeatType) {
        String typeName = "";
        long timestamp = mMeetingInfo.getRepeatEndTime();
        // "everyMonth" (any case) is described from the meeting's start time. Other types are
        // matched case-insensitively against the cached list, and an unmatched type leaves an
        // empty name.
        if (! "everyMonth".equalsIgnoreCase(repeatType)) {
            List<MeetingRepeat> repeatList = QijuApp.getRepeatTypes();
            for (int i = 0; i < repeatList.size(); i++) {
                if (repeatType.equalsIgnoreCase(repeatList.get(i).getRepeatType())) {
                    typeName = repeatList.get(i).getRepeatTypeName();
                    break;
                }
            }
        } else {
            typeName = TimeAndTextUtils.formatRepeatMonthly(mMeetingInfo.getStartTime());
        }

        String date = TimeAndTextUtils.formatSmartDate(timestamp);
        String weekday = TimeAndTextUtils.formatWeekday(timestamp);
        // The hint string receives the type name, then the date and weekday of the repeat end
        // time.
        mTvRepeat.setText(String.format(getResources().getString(R.string.qiju_hint_meetings_detail_repeat), typeName, date, weekday));
    }

    /**
     * Jump to #CreateMeetingActivity
     */
    private void jumpToCreateActivity() {
        Intent intent = new Intent(this, CreateMeetingActivity.class);
        intent.putExtra("MeetingInfo", mMeetingInfo);
        startActivity(intent);
        // The result is set before finish so the calling screen receives RECREATE when this one
        // closes.
        setResult(MEETING_DETAIL_RESULT_RECREATE);
        finish();
    }

    private void showShareDialog() {
        // Built at click time, so it contains whatever mShareUrl holds at that moment. Item ids
        // 101 to 104 select WeChat, Moments, email and clipboard.
        final String shareText = String.format(
                getString(R.string.qiju_meetings_share_msg),
                QijuApp.getCurrentUser().getNickname(),
                mMeetingInfo.getTopic(),
                TimeAndTextUtils.formatSmartDateTime(mMeetingInfo.getStartTime()),
                TimeAndTextUtils.formatSmartDateTime(mMeetingInfo.getEndTime()),
                mMeetingInfo.getRoomName(),
                mShareUrl);
        new SharePopupWindow(this,new SharePopupWindow.OnShareItemListener() {
            @Override
            public void onShareItem(Context context, int itemId) {
                switch (itemId) {
                case 101:
                    // WeChat share
                    ShareUtils.shareToWechat(context, shareText);
                    break;
                case 102:
                    // Wechat share to Moment
                    ShareUtils.shareToWeChatMoment(context, null, shareText);
                    break;
                case 103:
                    // Email share
                    String subject = String.format(
                            getString(R.string.qiju_meetings_share_subject),
                            QijuApp.getCurrentUser().getNickname(),
                            mMeetingInfo.getTopic());
                    ShareUtils.shareByEmail(context, subject, shareText);
                    break;
                case 104:
                    // Copy link share
                    ShareUtils.copyToClipboard(context, shareText);
                    ToastManager.show(getString(R.string.qiju_sessionid_share_clip_success), 0);
                    break;
                default:
                    break;
                }
            }
        }).showAtLocation(mGlobalView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void jumpToMeetingVideo(){
        // Does nothing until the video-URL callback has stored a non-empty URL.
        if (TextUtils.isEmpty(mMeetingVideoUrl))
            return;
        Intent intent = new Intent(this, MeetingPadActivity.class);
        // 50001 makes MeetingPadActivity play the URL as the meeting video.
        intent.putExtra("usage", 50001);
        intent.putExtra("url", mMeetingVideoUrl);
        startActivity(intent);
    }

    private void jumpToMeetingPad(){
        if (TextUtils.isEmpty(mMeetingPadUrl))
            return;
        Intent intent = new Intent(this, MeetingPadActivity.class);
        // 50002 makes MeetingPadActivity load the URL in its WebView as the meeting document.
        intent.putExtra("usage", 50002);
        intent.putExtra("url", mMeetingPadUrl);
        startActivity(intent);
    }

    @Override
    protected List<String> getCancelledRequestTag() {
        // These tags match the pad-info and video-URL requests started in initData, so those
        // callbacks do not arrive after this screen is gone.
        List<String> requestTagList = new ArrayList<>();
        // Cancel pad and video url request
        requestTagList.add("getPad");
        requestTagList.add("getVideo");
        return requestTagList;
    }
}
