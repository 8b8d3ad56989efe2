/*
 * Shows the details of one booked live show passed in through the launching intent, and lets the
 * user start or join it, share it, or open its recorded video. Each intent, whether at creation or
 * on a new intent, runs through initData, which fills the labels and toggles the rows by whether
 * the show has passed. It also asks ContactApi for a video URL, whose callback later reveals the
 * video row. The info panel's height is built up in dp in mHeight as rows appear and is applied
 * through updateScrollViewHeight. Click handling reads the state that initData leaves in
 * mLiveshowInfo, mPassed and mLiveshowVideoUrl.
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
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.GeneralActionCallback;
import com.iqiyi.openqiju.model.BookedLiveshow;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.widget.popupwindow.SharePopupWindow;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class LiveshowDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LiveshowDetailActivity";
    public static final int LIVESHOW_DETAIL_RESULT_RECREATE = 100;
    public static final int LIVESHOW_DETAIL_RESULT_DISMISS = 101;

    private BookedLiveshow mLiveshowInfo;

    private View mGlobalView;
    private TextView mTvSubject;
    private TextView mTvInitiator;
    private TextView mTvStart;
    private TextView mTvDuration;
    private TextView mTvLiveshowKey;
    private Button mBtnStart;
    private ImageView mIvShare;
    private ImageView mIvType;
    private ImageView mIvVideo;
    private View mLiveshowDurationView;
    private View mLiveshowKeyView;
    private View mLiveshowVideoView;
    private FrameLayout mFlInfo;

    /**
     * Height of the info panel in dp, built from a base of 100 with 50 added per extra row and
     * capped at 300 when applied; for example an upcoming show reaches 200, then 250 once a video
     * URL arrives.
     */
    private int mHeight = 100;
    private String mLiveshowVideoUrl;
    private boolean mPassed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveshow_detail);
        // Views must be bound before initData writes into them.
        initViews();
        initData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the panel from the new intent's extra; mHeight is not reset here, so increments
        // add on top of the previous value up to the 300 cap.
        initData(intent);
    }

    @Override
    protected List<String> getCancelledRequestTag() {
        List<String> tags = new ArrayList<String>();
        tags.add("getVideo");
        return tags;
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
            // Tapping the top area closes the screen the same way as the close icon.
            case R.id.rl_top:
                finish();
                break;
            case R.id.iv_share:
                showShareDialog();
                break;
            case R.id.btn_start_liveshow:
                // mPassed comes from the last initData; a passed show leads to
                // jumpToCreateActivity, which only finishes this screen.
                if (mPassed)
                    jumpToCreateActivity();
                else
                    ShareUtils.joinLiveshow(LiveshowDetailActivity.this,mLiveshowInfo.getRoomId(), mLiveshowInfo.getSessionId(), new GeneralActionCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            // The success payload is cast to Boolean, but onStartFinished ignores
                            // it and just closes this screen.
                            onStartFinished((Boolean) data);
                        }

                        public void onStartFinished(Boolean data) {
                            finish();
                        }

                        @Override
                        public void onFailure(String propmt) {
                            // On failure the screen stays open and the prompt from the join call
                            // is shown as a short toast.
                            ToastManager.show(propmt, Toast.LENGTH_SHORT);
                        }
                    });
                break;
            case R.id.rl_liveshow_video:
                jumpToLiveshowVideo();
                break;
        }
    }

    private void initViews() {
        View rlTop = findViewById(R.id.rl_top);
        ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
        mIvShare = (ImageView) findViewById(R.id.iv_share);
        mIvVideo = (ImageView) findViewById(R.id.iv_liveshow_video_button);
        mIvType = (ImageView) findViewById(R.id.iv_type);
        mBtnStart = (Button) findViewById(R.id.btn_start_liveshow);
        mGlobalView = findViewById(R.id.ll_global);
        mLiveshowDurationView = findViewById(R.id.rl_duration);
        mLiveshowKeyView = findViewById(R.id.rl_liveshow_key);
        mLiveshowVideoView = findViewById(R.id.rl_liveshow_video);

        mFlInfo = (FrameLayout) findViewById(R.id.fl_info);

        mTvSubject = (TextView) findViewById(R.id.tv_subject_content);
        mTvInitiator = (TextView) findViewById(R.id.tv_initiator_content);
        mTvStart = (TextView) findViewById(R.id.tv_start_time_content);
        mTvDuration = (TextView) findViewById(R.id.tv_duration_content);
        mTvLiveshowKey = (TextView) findViewById(R.id.tv_liveshow_key_content);

        rlTop.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        mIvShare.setOnClickListener(this);
        mBtnStart.setOnClickListener(this);
        mLiveshowVideoView.setOnClickListener(this);
    }

    private void initData(Intent data) {
        // The show arrives as a Parcelable under the key "LiveshowInfo"; if it is missing, no
        // labels are filled and no video is fetched, but the panel height is still applied.
        mLiveshowInfo = (BookedLiveshow) data
                .getParcelableExtra("LiveshowInfo");
        if (mLiveshowInfo != null) {
            long start = mLiveshowInfo.getStartTime();
            long end = mLiveshowInfo.getEndTime();
            String timeStart = TimeAndTextUtils.formatRelativeTime(this, start);
            // The end minus start difference is divided by 1000 before formatting, so times
            // 5,400,000 apart give a duration of 5400.
            String timeDuration = TimeAndTextUtils.formatDuration(this, (end
                    - start)/1000);
            Contact contact = PeerNameUtils.getContact(mLiveshowInfo.getUid());
            // Prefers the display name of a known contact with the show's uid, falling back to the
            // nickname stored in the show itself.
            String nickname = contact == null ? mLiveshowInfo.getNickname()
                    : contact.getDisplayName();
            mPassed = mLiveshowInfo.isPassed();
            mTvSubject.setText(mLiveshowInfo.getTopic());
            mTvInitiator.setText(nickname);
            mTvStart.setText(timeStart);
            mTvDuration.setText(timeDuration);
            mTvLiveshowKey.setText(mLiveshowInfo.getRoomName());
            if(mLiveshowInfo.isPassed()){
                mIvType.setImageResource(R.mipmap.qiju_live_history_icon);
                mBtnStart.setVisibility(View.GONE);
            } else {
                mIvType.setImageResource(R.mipmap.qiju_live_label_icon);
                mBtnStart.setVisibility(View.VISIBLE);
                mBtnStart.setText(getString(R.string.qiju_liveshow_start_btn));
            }
            // Adds 50 dp for the rows shown for every show, giving 150 from the base of 100.
            mHeight += 50;

            if(mPassed){
                // A passed show hides its key row and share icon and keeps 150 dp; an upcoming
                // show adds another 50 for the key row, reaching 200.
                mLiveshowKeyView.setVisibility(View.GONE);
                mIvShare.setVisibility(View.GONE);
            } else{
                mHeight += 50;
            }
        }

        // The video lookup uses the current user's id and token plus the show's UsId; its result
        // arrives later through the callback, after the height has already been applied below.
        if (mLiveshowInfo != null)
            ContactApi.fetchLiveshowVideo(this,QijuApp.getUserInfo().getUserId(),QijuApp.getUserInfo().getToken(),mLiveshowInfo.getUsId(),new UIUtils.UIResponseCallback2<String>() {
            @Override
            public void uiCallback(Context context, String videoUrl) {
                // An empty or null URL leaves the row as it was; a non-empty one reveals the row,
                // stores the URL for jumpToLiveshowVideo and grows the panel by 50 dp again.
                if (!TextUtils.isEmpty(videoUrl)) {
                    mLiveshowVideoView.setVisibility(View.VISIBLE);
                    mLiveshowVideoUrl = videoUrl;

                    mHeight += 50;
                    updateScrollViewHeight();
                }
            }

            @Override
            public void uiCallbackError(Context context, String propmt, String errCode) {
                // On error the video row is hidden, and mLiveshowVideoUrl keeps whatever value it
                // had.
                mLiveshowVideoView.setVisibility(View.GONE);
            }

        });
        // Applies the height known so far; the success callback calls this again after adding the
        // video row.
        updateScrollViewHeight();
    }

    private void updateScrollViewHeight(){
        // Clamps mHeight itself, not just the applied value, so later increments start from at
        // most 300.
        mHeight = mHeight <= 300 ? mHeight : 300;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mFlInfo.getLayoutParams();
        // Converts dp to pixels; mFlInfo must sit in a LinearLayout for this cast of its layout
        // params to hold.
        params.height = UIUtils.dpToPx(this,mHeight);
        mFlInfo.setLayoutParams(params);
    }

    private void jumpToCreateActivity() {
        finish();
    }

    private void showShareDialog() {
        // Fills the share message with the user's nickname, the topic, the formatted start and end
        // times and the room name, in that order of format arguments.
        final String shareContent = String.format(getString(R.string.qiju_liveshow_share_msg),
               QijuApp.getUserInfo().getNickname(), mLiveshowInfo.getTopic(), TimeAndTextUtils.formatSmartDateTime(mLiveshowInfo.getStartTime()), TimeAndTextUtils.formatSmartDateTime(mLiveshowInfo.getEndTime()), mLiveshowInfo.getRoomName());

        SharePopupWindow popupWindow = new SharePopupWindow(this, new SharePopupWindow.OnShareItemListener() {
            @Override
            public void onShareItem(Context context, int id) {
                // ids of the share items offered by the popup
                switch (id) {
                    case 101:
                        ShareUtils.shareToWechat(context, shareContent);
                        break;

                    case 102:
                        ShareUtils.shareToWeChatMoment(context, null, shareContent);
                        break;

                    case 103:
                        // The email subject is formatted separately from the user's nickname and
                        // the topic, while the body is the same message the other share targets
                        // receive.
                        ShareUtils.shareByEmail(context,
                                String.format(getString(R.string.qiju_meetings_share_subject),QijuApp.getUserInfo().getNickname(),mLiveshowInfo.getTopic()),
                                shareContent);
                        break;

                    case 104:
                        ShareUtils.copyToClipboard(context, shareContent);
                        // Only the clipboard choice confirms with a toast.
                        ToastManager.show(getString(R.string.qiju_sessionid_share_clip_success), Toast.LENGTH_SHORT);
                        break;
                }
            }
        });
        // Anchored to the root layout so the popup appears at the bottom centre of the window.
        popupWindow.showAtLocation(mGlobalView,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0, 0);
    }

    private void jumpToLiveshowVideo(){
        // Does nothing until the video callback has stored a non-empty URL, so taps on the row
        // before that are ignored.
        if(TextUtils.isEmpty(mLiveshowVideoUrl)){
            return;
        }
        Intent intent = new Intent(this,MeetingPadActivity.class);
        // Passes usage 50001 and the stored URL as extras for MeetingPadActivity.
        intent.putExtra("usage",50001);
        intent.putExtra("url",mLiveshowVideoUrl);
        startActivity(intent);
    }
}
