/*
 * Starts MainService on any broadcast this receiver gets, when MainService.isRunning() reports
 * that it is not running.
 */
package com.iqiyi.openqiju.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iqiyi.openqiju.service.MainService;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;

public class ScreenStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isServiceRunning = MainService.isRunning();
        LogUtil.logDebug(TAG, "receive user present, isServiceRunning: " + isServiceRunning);
        // The intent action is never checked, so every delivered broadcast leads to this test.
        if (!isServiceRunning) {
            Intent startService = new Intent(context, MainService.class);
            context.startService(startService);
        }
    }
}
