/*
 * Defines the data a scheduled meeting exposes, along with mutable passed and notify flags, and
 * two comparators that order meetings by start time, earliest first or latest first. Both are raw
 * Comparators, so each argument must implement Meeting or the cast throws ClassCastException.
 */
package com.iqiyi.openqiju.model;

import java.util.Comparator;

public interface Meeting {
    public String getUsId();
    public void setUsId(String usId);
    public long getUid();
    public String getSessionId();
    public long getCalEventId();
    public String getTopic();
    public String getRoomName();
    public long getStartTime();
    public long getEndTime();
    public boolean isPassed();
    public void setPassed(boolean passed);
    public boolean isUpcoming();
    public int getNotifyStatus();
    public void setNotifyStatus(int notifyStatus);
    public int getPriority();
    public boolean isRecordDisabled();

    /**
     * Sorting with this puts the earliest start time first.
     */
    public static class AscendingStartTimeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByStartTime((Meeting)lhs, (Meeting)rhs);
        }

        public int compareByStartTime(Meeting meeting1, Meeting meeting2) {
            // The times are compared with < rather than subtracted, because a long difference
            // cannot be safely narrowed to the int result.
            long lhsTime = meeting1.getStartTime();
            long rhsTime = meeting2.getStartTime();

            // Returns 1 when the left meeting starts later, -1 when earlier; equal start times give 0.
            return (rhsTime < lhsTime)? 1: (lhsTime < rhsTime)? -1: 0;
        }
    }

    /**
     * Sorting with this puts the latest start time first; ties keep the order a stable sort gives
     * them.
     */
    public static class DescendingStartTimeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByStartTime((Meeting)lhs, (Meeting)rhs);
        }

        public int compareByStartTime(Meeting meeting1, Meeting meeting2) {
            long lhsTime = meeting1.getStartTime();
            long rhsTime = meeting2.getStartTime();
            // Returns -1 when the left meeting starts later, 1 when earlier; equal start times give 0.
            return (rhsTime < lhsTime)? -1: (lhsTime < rhsTime)? 1: 0;
        }
    }
}
