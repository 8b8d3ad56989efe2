package com.iqiyi.openqiju.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.fragment.InitiateRoomFragment;
import com.iqiyi.openqiju.utils.UIUtils;

/**
 * Hosts InitiateRoomFragment as the home screen and resets the shared contact selection when it is
 * created.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    private FrameLayout mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 初始化主页面
        InitiateRoomFragment initiateFrag = new InitiateRoomFragment();
        // commitAllowingStateLoss avoids an exception if state has already been saved, but the add
        // may then be lost on restore. On recreation the restored fragment is kept and no second
        // one is added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, initiateFrag).commitAllowingStateLoss();
        }

        UIUtils.closeSoftKeyboard(this);
        // Both the selection list and the selection flags in the map are cleared, so they stay
        // consistent.
        QijuApp.getSelctedList().clear();
        QijuApp.clearSelectedInMap();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }
}
