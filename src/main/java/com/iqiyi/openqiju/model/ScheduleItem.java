/*
 * Represents a schedule list entry that is either a time marker or a meeting, told apart by kind.
 * Time markers leave meeting null, and meeting entries leave time at 0.
 */
package com.iqiyi.openqiju.model;

public class ScheduleItem {
    public static final int UPCOMING = 0;
    public static final int MEETING  = 1;

    private int     kind;
    private long    time;
    private Meeting meeting;

    /**
     * With no arguments, kind is 0, which is UPCOMING; time is 0 and meeting is null.
     */
    public ScheduleItem() {
        // empty
    }

    public ScheduleItem(long time) {
        this.kind = UPCOMING;
        this.time = time;
    }

    public ScheduleItem(Meeting meeting) {
        this.kind = MEETING;
        this.meeting = meeting;
    }

    public int getKind() {
        return kind;
    }

    public long getTime() {
        return time;
    }

    public Meeting getMeeting() {
        return meeting;
    }
}
