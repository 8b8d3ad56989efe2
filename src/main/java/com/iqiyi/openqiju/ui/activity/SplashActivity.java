/*
 * Splash screen. It shows the app version and decides whether the user first sees the guide: the
 * guide is shown when no guide record is saved, otherwise the port screen opens. It stores the
 * current version, initialises and refreshes MeetingUtils, and after 500 ms jump2Home opens the
 * next screen and finishes.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.meeting.MeetingUtils;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity{

    private boolean mIsShowGuide = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //如果是已有任务被带到前台,那么关闭当前界面
        if((getIntent().getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0){
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);


        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        tvVersion.setText(String.format(getResources().getString(R.string.qiju_prompt_version), TimeAndTextUtils.getAppVersionName(this)));


        String currentVersion = TimeAndTextUtils.getAppVersionName(QijuApp.getContext());

        // mIsShowGuide is read before the timer is started, so jump2Home sees its final value.
        mIsShowGuide = TextUtils.isEmpty(UserPrefs.getGuideRecord(QijuApp.getContext()));
        initTimer();

        //记录当前版本
        UserPrefs.saveAppVersion(QijuApp.getContext(), currentVersion);

        MeetingUtils.init(this);
        MeetingUtils.refresh(this);
    }

    private void initTimer() {
        // java.util.Timer runs jump2Home on its own background thread, not the UI thread, 500 ms
        // after scheduling.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                jump2Home();
            }
        },500);
    }

    private void jump2Home() {
        Intent intent = null;
        if (mIsShowGuide) {
            intent = new Intent(this, GuideActivity.class);
        } else {
            intent = new Intent(this, PortActivity.class);
            // Passes the launch intent's isPush flag on to the port screen, defaulting to false;
            // the guide route does not pass it on.
            intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
        }
        startActivity(intent);
        finish();
    }

}
