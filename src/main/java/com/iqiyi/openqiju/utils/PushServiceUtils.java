/*
 * Android device helpers: one checks whether this app's process is in the foreground, and the
 * other reads the phone brand through a preference cache.
 */
package com.iqiyi.openqiju.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.iqiyi.openqiju.sharedpreference.PrefUtils;

import java.util.List;

public class PushServiceUtils {

    /**
     * 判断应用程序是否处于前台
     */
    public static boolean isApplicationForeground(Context context) {

        boolean result = false;
        // A null context is reported as background.
        if (context != null) {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            // getRunningAppProcesses can return null, so that is checked before the size
            // check.
            if (list == null || list.size() == 0) {
                return result;
            }

            for (ActivityManager.RunningAppProcessInfo process : list) {
                // Only a process whose name equals the package name counts, so a foreground
                // process with a suffixed name such as ":push" does not.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    result = true;
                    break;
                }
            }
        }

        return result;

    }

    public static String getPhoneBrand(Context context) {
        String brand = PrefUtils.getPhoneBrand(context);
        // An empty stored brand means nothing is cached yet, so Build.BRAND is read once and
        // saved. Later calls return the stored value.
        if (brand.equals("")) {
            brand = Build.BRAND;
            PrefUtils.setPhoneBrand(context, brand);
        }
        return brand;
    }
}
