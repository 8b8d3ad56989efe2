/*
 * Outcome of creating a meeting: a BookedMeeting and an int duration on success, or a string code
 * on failure.
 */
package com.iqiyi.openqiju.listener;

import com.iqiyi.openqiju.model.BookedMeeting;

public interface MeetingCreateStatusListener {
    public void onCreateSuccess(BookedMeeting meeting, int duration);
    public void onCreateFailure(String code);
}
