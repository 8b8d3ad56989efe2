/*
 * Shows the details of one conference live show passed in through the launching intent: it fills
 * text fields, picks a type icon, shows or hides a start button, and asks for a video address
 * whose arrival reveals a video row. initViews binds the views and click handlers once; initData
 * then runs for the first intent and again for each new intent. The shared mHeight counter grows
 * as content appears and sizes the info frame through updateScrollViewHeight. Clicks close the
 * screen, trigger the join request, or open MeetingPadActivity with the video address.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.a.e_2;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.f.b_2;
import com.iqiyi.openqiju.listener.GeneralActionCallback;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.widget.b.c_2;
import com.iqiyi.openqiju.utils.UIUtils;
import com.iqiyi.openqiju.utils.a_2;
import com.iqiyi.openqiju.utils.o;

import java.util.ArrayList;
import java.util.List;

public class ConfLiveDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final int LIVESHOW_DETAIL_RESULT_RECREATE = 100;
    public static final int LIVESHOW_DETAIL_RESULT_DISMISS = 101;
    private static final String TAG = "ConfLiveDetailActivity";

    private ImageView mIvVideo;
    private ImageView mIvType;
    private Button mBtnStart;
    private TextView mTvSubject;
    private TextView mTvInitiator;
    private TextView mTvSpeaker;
    private TextView mTvStart;
    private TextView mTvDuration;
    /**
     * Copied from mConfLiveInfo.b() in initData; decides which branch the start button takes on
     * click.
     */
    private boolean mPassed;
    private e_2 mConfLiveInfo;
    private View mGlobalView;
    private View mConfLiveDurationView;
    private View mConfLiveVideoView;
    /**
     * Set only by a non-empty video address from the request callback; jumpToLiveshowVideo does
     * nothing while it is null or empty.
     */
    private String mConfLiveVideoUrl;
    private FrameLayout mFlInfo;
    /**
     * Starts at 100, gains 100 when live-show data is present and 50 when a video address arrives,
     * and is capped at 300 before it sizes mFlInfo.
     */
    private int mHeight = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conflive_detail);

        initViews();
        // initViews must run first, because initData writes into the view fields it assigns.
        initData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reuses the views bound in onCreate and re-binds them from the new intent's data.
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
            // Tapping the top area and tapping the close icon both simply finish the screen.
            case R.id.rl_top:
            case R.id.iv_close:
                finish();
                break;
            case R.id.btn_start_liveshow:
                if (mPassed) {
                    jumpToCreateActivity();
                } else {
                    // liveshow尚未通过，则加入liveshow 并退出
                    a_2.a(this, mConfLiveInfo.q(), mConfLiveInfo.f(), new GeneralActionCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            // The Boolean result is cast but never inspected, so any success
                            // closes the screen.
                            handleSuccess((Boolean) o);
                        }

                        public void handleSuccess(Boolean aBoolean) {
                            ConfLiveDetailActivity.this.finish();
                        }

                        @Override
                        public void onFailure(String reason) {
                            // On failure the reason is shown as a short toast and the screen stays
                            // open.
                            c_2.a(reason, Toast.LENGTH_SHORT);
                        }
                    });
                }
                break;
            case R.id.rl_liveshow_video:
                jumpToLiveshowVideo();
                break;
        }
    }

    private void initViews() {
        View topView = findViewById(R.id.rl_top);
        ImageView closeView = (ImageView) findViewById(R.id.iv_close);
        mIvVideo = (ImageView) findViewById(R.id.iv_liveshow_video_button);
        mIvType = (ImageView) findViewById(R.id.iv_type);
        mBtnStart = (Button) findViewById(R.id.btn_start_liveshow);
        mGlobalView = findViewById(R.id.ll_global);
        mConfLiveDurationView = findViewById(R.id.rl_duration);
        mConfLiveVideoView = findViewById(R.id.rl_liveshow_video);
        mFlInfo = (FrameLayout) findViewById(R.id.fl_info);

        mTvSubject = (TextView) findViewById(R.id.tv_subject_content);
        mTvInitiator = (TextView) findViewById(R.id.tv_initiator_content);
        mTvSpeaker = (TextView) findViewById(R.id.tv_speaker_content);
        mTvStart = (TextView) findViewById(R.id.tv_start_time_content);
        mTvDuration = (TextView) findViewById(R.id.tv_duration_content);

        topView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        mBtnStart.setOnClickListener(this);
        mConfLiveVideoView.setOnClickListener(this);
    }

    private void initData(Intent intent) {
        // Without a "ConfLiveInfo" extra this is null, so no fields are filled, no video request
        // is made and the frame is sized from the current mHeight alone.
        mConfLiveInfo = intent.getParcelableExtra("ConfLiveInfo");

        if (mConfLiveInfo != null) {
            // 时间
            long fromValue = mConfLiveInfo.a();
            long tillValue = mConfLiveInfo.h();
            String startTimeStr = o.a(this, fromValue);
            // The difference of h() and a() is divided by 1000 before formatting, e.g. a
            // difference of 5400000 passes 5400 to o.e.
            String durationStr = o.e(this, (tillValue - fromValue) / 1000);

            mPassed = mConfLiveInfo.b();
            mTvSubject.setText(mConfLiveInfo.e());
            mTvInitiator.setText(mConfLiveInfo.p());
            mTvSpeaker.setText(QijuApp.b().f());
            mTvStart.setText(startTimeStr);
            mTvDuration.setText(durationStr);

            // When b() is true the start button is hidden, otherwise it is labelled and shown.
            if (mConfLiveInfo.b()) {
                mIvType.setImageResource(R.mipmap.qiju_live_history_icon);

                // 隐藏按钮
                mBtnStart.setVisibility(View.GONE);
            } else {
                mIvType.setImageResource(R.mipmap.qiju_live_label_icon);
                mBtnStart.setText(getString(R.string.qiju_liveshow_start_btn));
                mBtnStart.setVisibility(View.VISIBLE);
            }
            // With data present, the height goes from 100 to 200 before any video address arrives.
            mHeight += 100;
        }

        // 获取直播视频串流
        if (mConfLiveInfo != null) b_2.h(this, QijuApp.b().l(), QijuApp.b().z(), mConfLiveInfo.i(), new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context context, Object data) {
                onVideoUrlReceived(context, (String) data);
            }

            public void onVideoUrlReceived(Context context, String url) {
                if (!TextUtils.isEmpty(url)) {
                    mConfLiveVideoView.setVisibility(View.VISIBLE);
                    mConfLiveVideoUrl = url;
                    // Starting from 200, this gives 250, still under the 300 cap.
                    mHeight += 50;
                    updateScrollViewHeight();
                }
            }

            @Override
            public void uiCallbackError(Context context, String title, String errorMsg) {
                // An error only hides the video row; mHeight and the frame size stay as they were.
                mConfLiveVideoView.setVisibility(View.GONE);
            }
        });

        updateScrollViewHeight();
    }

    @Override
    protected List<String> getCancelledRequestTag() {
        //这里把所有跟本页面有关的请求全部放入，所有请求都将会被统一取消
        List<String> tagList = new ArrayList<>();
        tagList.add("getVideo");
        return tagList;
    }

    private void updateScrollViewHeight() {
        // Any value above 300 is clamped to 300, e.g. 350 becomes 300, and the capped value is
        // written back to mHeight.
        mHeight = mHeight <= 300 ? mHeight : 300;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mFlInfo.getLayoutParams();
        // The capped value goes through UIUtils.a before it becomes the frame's layout height.
        layoutParams.height = UIUtils.a(this, mHeight);
        mFlInfo.setLayoutParams(layoutParams);
    }

    private void jumpToCreateActivity() {
        finish();
    }

    // 进入视频播放界面
    private void jumpToLiveshowVideo() {
        // An empty or missing address makes the tap a no-op.
        if (!TextUtils.isEmpty(mConfLiveVideoUrl)) {
            Intent video = new Intent(this, MeetingPadActivity.class);
            video.putExtra("usage", 50001);
            video.putExtra("url", mConfLiveVideoUrl);
            startActivity(video);
        }
    }
}
