/*
 * Decides when to ask the user to rate the app, and opens its store page. shouldShowRating
 * requires that rating is not disabled, that at least two call records from the user's queried
 * page are long calls, and that enough whole days have passed since a stored time.
 * setRatingDismissed either sets the dismissed flag or stores the current time. showRatingPrompt
 * sends a broadcast only while the app is in the foreground and has a top activity.
 */
package com.iqiyi.openqiju.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.analytics.event.CallRecordDao;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.AppUtils;

import java.util.List;

public class AppRatingManager {
    public static void openMarketPage(Context context) {
        // Any context that is not an Activity does nothing.
        if (context instanceof Activity) {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                ToastManager.show(context.getString(R.string.qiju_hint_no_market_installed), Toast.LENGTH_LONG);
            }
        }
    }

    public static boolean shouldShowRating(Context context) {
        if (UserPrefs.isRatingDisabled(context)) return false;

        int count = 0;
        List<CallRecord> list = CallRecordDao.queryByUserPage(QijuApp.getUserInfo().getUserId(), 0, 4);
        for (CallRecord r : list) {
            // The threshold is 5*60 = 300, and the check is strict, so a duration of exactly 300
            // is not counted.
            if (r.getDuration() > 5 * 60) {
                count++;
            }
        }
        if (count < 2) return false;

        long nextRatingTime = UserPrefs.getLastRatingTime(QijuApp.getAppContext());
        long currentTime = System.currentTimeMillis();
        // Elapsed milliseconds are floored to whole days and must exceed twice the interval. With
        // an interval of 7, 14.9 days floors to 14, which is not above 14, so the result is false.
        if ((currentTime - nextRatingTime) / 1000 / 60 / 60 / 24 > UserPrefs.getRatingIntervalDays(context)*2L) {
            return true;
        } else {
            return false;
        }
    }

    public static void setRatingDismissed(Context context, boolean disabled) {
        // False stores the current time, which delays the next prompt.
        if (disabled){
            UserPrefs.setRatingDismissed(context, true);
        }else{
            UserPrefs.setNextRatingTime(context, System.currentTimeMillis());
        }
    }

    public static void showRatingPrompt() {
        Activity topActivity = QijuApp.getTopActivity();
        if (AppUtils.isAppInForeground(QijuApp.getAppContext()) && topActivity != null) {
            Intent intent = new Intent();
            intent.setAction("com.iqiyi.sec.check.rate");
            QijuApp.getAppContext().sendBroadcast(intent);
        }
    }

}
