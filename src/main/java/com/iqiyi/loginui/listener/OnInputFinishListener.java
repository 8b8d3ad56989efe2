/*
 * Callback given a view and the phone string once input is done.
 */
package com.iqiyi.loginui.listener;

import android.view.View;

public interface OnInputFinishListener {

    void onInputFinish(View view, String phone);

}
