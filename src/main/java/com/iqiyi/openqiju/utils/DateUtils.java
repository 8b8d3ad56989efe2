/*
 * Returns the epoch milliseconds of today's local midnight in the default time zone, found by
 * zeroing the clock fields of the current time.
 */
package com.iqiyi.openqiju.utils;

import java.util.Calendar;

public class DateUtils {

    public static long getTodayStartMillis() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
