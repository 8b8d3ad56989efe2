/*
 * Shows one URL, either as a web page or as video, chosen by the "usage" extra. 50002 loads the
 * page in a WebView with JavaScript on and exposes this activity to the page as "cbEtherpad".
 * 50001 plays the URL with the meeting-video title, and 50003 plays it with the "title" extra.
 * getData must run first, because initView and initData both branch on mUsage. Playback completion
 * or error shows a dialog whose confirm button closes the activity. The player is released in
 * onStop for 50003, where it can also continue in the background, and in onDestroy for 50001.
 */
package com.iqiyi.openqiju.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.manager.ijkplayer.AndroidMediaController;
import com.iqiyi.openqiju.manager.ijkplayer.IjkVideoView;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.utils.LogUtil;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Activity for meeting pad and video, supports 3 usage
 * 1. meeting pad
 * 2. meeting video
 * 3. video with a given title
 */
public class MeetingPadActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MeetingPadActivity.class.getSimpleName();
    private WebView mWvDoc;
    private IjkVideoView mVvVideo;
    private AndroidMediaController mMediaController;

    private TextView mTvBack, mTvTitle, mTvMenu;
    private TableLayout mHudView;
    private String mTitle;

    private String mUrl;
    private int mUsage;
    private boolean mBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_pad);

        getData();
        initView();
        initData();
    }

    private void getData() {
        Intent intent = getIntent();
        // Without a "usage" extra the activity behaves as meeting video.
        mUsage = intent.getIntExtra("usage", 50001);
        mUrl = intent.getStringExtra("url");
        if (mUsage == 50003){
            mTitle = intent.getStringExtra("title");
        }
    }

    private void initView() {
        mTvBack = (TextView) findViewById(R.id.tv_back);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvMenu = (TextView) findViewById(R.id.tv_menu);
        mWvDoc = (WebView) findViewById(R.id.wv_doc);
        mVvVideo = (IjkVideoView) findViewById(R.id.vv_video);
        mHudView = (TableLayout) findViewById(R.id.hud_view);

        mTvMenu.setVisibility(View.GONE);

        // A usage other than 50001 to 50003 sets neither view's visibility nor the title, and
        // loads nothing.
        if (mUsage == 50002) {
            mWvDoc.setVisibility(View.VISIBLE);
            mVvVideo.setVisibility(View.GONE);
            mTvTitle.setText(getString(R.string.qiju_meetings_meeting_doc));
        } else if(mUsage == 50001){
            mVvVideo.setVisibility(View.VISIBLE);
            mWvDoc.setVisibility(View.GONE);
            mTvTitle.setText(getString(R.string.qiju_meetings_meeting_video));
            mHudView.setVisibility(View.GONE);
        }
        else if(mUsage == 50003){
            mVvVideo.setVisibility(View.VISIBLE);
            mWvDoc.setVisibility(View.GONE);
            mTvTitle.setText(mTitle);
            mHudView.setVisibility(View.GONE);
        }

        mTvBack.setOnClickListener(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initData() {
        // With an empty URL nothing is loaded, though the view layout for the usage is already
        // set.
        if (!TextUtils.isEmpty(mUrl)) {
            if (mUsage == 50002) {
                //支持javascript
                mWvDoc.getSettings().setJavaScriptEnabled(true);
                //添加cbEtherpad
                mWvDoc.addJavascriptInterface(this, "cbEtherpad");
                mWvDoc.loadUrl(mUrl);
            } else if(mUsage == 50001 || mUsage == 50003){
                Uri uri = Uri.parse(mUrl);

                // Native player libraries must be loaded before the video view starts.
                // profileBegin is paired with profileEnd in onStop or onDestroy.
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");

                mVvVideo.setHudView(mHudView);
                mVvVideo.setVideoURI(uri);
                mVvVideo.start();

                mVvVideo.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(IMediaPlayer iMediaPlayer) {
                        LogUtil.logDebug(TAG, "[IJKMEDIA] onCompletion");
                        showLiveCompleteOrErrorDialog();
                    }
                });

                mVvVideo.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                        LogUtil.logDebug(TAG, "[IJKMEDIA] onError:" + what);
                        showLiveCompleteOrErrorDialog();
                        // Returning true marks the error as handled, so the completion listener is
                        // not invoked for it as well.
                        return true;
                    }
                });
            }
        }
    }
    /**
     * 被js调用的方法，必须加上，才可以被识别到
     */
    @JavascriptInterface
    @Keep
    public void cbEtherpad(String param) {
        // Only "feedback" has an effect, opening FeedbackActivity; any other value is ignored.
        if (TextUtils.isEmpty(param)) {
            return;
        }
        switch (param) {
        case "feedback":
            Intent i = new Intent(MeetingPadActivity.this, FeedbackActivity.class);
            startActivity(i);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_back:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells onStop that the user is leaving rather than sending the app to the background.
        mBackPressed = true;
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mUsage == 50003) {
            // Titled video is released when the user backed out or background play is off;
            // otherwise it keeps playing in the background until onRestart.
            if (mBackPressed || !mVvVideo.isBackgroundPlayEnabled()) {
                mVvVideo.stopPlayback();
                mVvVideo.releasePlayer();
            } else {
                mVvVideo.enterBackground();
            }
            IjkMediaPlayer.native_profileEnd();
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();
        if (mUsage == 50003) {
            // Resumes the titled video that onStop left in the background and starts profiling
            // again to match the profileEnd call.
            mVvVideo.start();
            mVvVideo.resumeFromBackground();
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    @Override
    protected void onDestroy() {
        // Video mode releases the player here; titled-video mode has released it in onStop.
        if (mUsage == 50001) {
            mVvVideo.stopPlayback();
            mVvVideo.releasePlayer();
            IjkMediaPlayer.native_profileEnd();
        }
        super.onDestroy();
    }

    private void showLiveCompleteOrErrorDialog(){
        String message = getResources().getString(R.string.qiju_hint_live_complete_or_error_title);
        // Not cancelable, so the single confirm button is the only way out, and it closes the
        // activity.
        ConfirmDialog dialog = new ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(getString(R.string.qiju_hint_dialog_prompt))
                .setMessage(message)
                .setCancelable(false)
                .setItems(new String[]{getString(R.string.qiju_hint_confirm)}, new DialogInterface.OnClickListener[]{
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        }
                }).create();
        dialog.show();
    }
}
