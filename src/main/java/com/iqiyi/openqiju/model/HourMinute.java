/*
 * Splits a millisecond duration into whole hours and leftover whole minutes, and converts back to
 * milliseconds. Seconds are dropped: 5,430,000 ms gives 1 hour and 30 minutes.
 */
package com.iqiyi.openqiju.model;

public class HourMinute {
    private int hours;
    private int minutes;

    public HourMinute(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    public HourMinute(long millis) {
        this.hours = (int)(millis / 3600000);
        // The remainder below one hour is divided into minutes, so 1,830,000 ms becomes 30
        // minutes.
        this.minutes = (int)(millis % 3600000) / 60000;
    }

    public int getHours() {
        return this.hours;
    }

    public int getMinutes() {
        return this.minutes;
    }

    public long toMillis() {
        return this.hours * 60 * 60 * 1000 + this.minutes * 60 * 1000;
    }

    public boolean isZero() {
        return this.hours == 0 && this.minutes == 0;
    }
}
