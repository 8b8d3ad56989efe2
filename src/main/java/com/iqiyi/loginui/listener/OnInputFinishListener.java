package com.iqiyi.loginui.listener;

import android.view.View;

public interface OnInputFinishListener {

    void onClick(View view, String phone);

}
