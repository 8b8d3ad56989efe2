/*
 * Asks the server for the signed-in user's booked meetings and call records, and tells the app by
 * broadcast when something was missed. Both checks return at once when the auth cookie is empty,
 * and both drop server errors without retrying. A meeting counts as missed when its start time is
 * not later than the moment the reply is handled. One missed meeting sends that meeting itself,
 * while several send only their count. The call check sends a broadcast only when the first
 * returned record has callAccepted and initiator both 0 and a timestamp from the start of today
 * onward.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.utils.DateUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class MissingRecordChecker {
    public static synchronized void checkMissingMeetings(final Context context) {
        if (TextUtils.isEmpty(QijuApp.getUserInfo().getAuthCookie())) return;
        long st = System.currentTimeMillis();
        ContactApi.getBookedMeetings(context, QijuApp.getUserInfo().getUserId(),
                QijuApp.getUserInfo().getAuthCookie(),
                st, 10, 1, 1, new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object response) {
                        // The response is trusted to be a list of BookedMeeting; a null or empty
                        // list ends the check without a broadcast.
                        List<BookedMeeting> meetingList = (List<BookedMeeting>) response;
                        handleMeetings(context, meetingList);
                    }

                    @Override
                    public void uiCallbackError(Context context, String errCode, String errMsg) {

                    }

                    public void handleMeetings(Context context, List<BookedMeeting> meetings) {
                        if (meetings == null || meetings.size() == 0) return;
                        List<BookedMeeting> missedMeetings = new ArrayList<>();
                        for (BookedMeeting m : meetings) {
                            // The clock is read at reply time, not st. For example, with st = 1000
                            // and the reply handled at 1500, a meeting starting at 1200 is
                            // included.
                            if (m.getStartTime() <= System.currentTimeMillis()) {
                                missedMeetings.add(m);
                            }
                        }
                        if (missedMeetings.size() == 0) return;
                        Intent intent = new Intent();
                        intent.setAction("com.iqiyi.sec.checkmissingmeetings");
                        // setPackage limits delivery to receivers inside this app.
                        intent.setPackage(context.getPackageName());
                        // With exactly one missed meeting, the BookedMeeting is cast to Parcelable
                        // and sent as "info". With two or more, only "sessionNums" is sent, for
                        // example 3. Receivers tell the two cases apart by "onlyOne".
                        if (missedMeetings.size() == 1) {
                            intent.putExtra("info", (Parcelable) missedMeetings.get(0));
                            intent.putExtra("onlyOne", true);
                        } else {
                            intent.putExtra("sessionNums", missedMeetings.size());
                            intent.putExtra("onlyOne", false);
                        }

                        context.sendBroadcast(intent);
                    }
                }
        );
    }

    public static synchronized void checkMissingCalls(final Context context) {
        if (TextUtils.isEmpty(QijuApp.getUserInfo().getAuthCookie())) return;
        ContactApi.getCallRecords(
                context,
                QijuApp.getUserInfo().getUserId(),
                QijuApp.getUserInfo().getAuthCookie(),
                0L,
                -1,
                10,
                0,
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object response) {
                        List<CallRecord> callRecordList = (List<CallRecord>) response;
                        handleCallRecords(context, callRecordList);
                    }

                    @Override
                    public void uiCallbackError(Context context, String errCode, String errMsg) {

                    }

                    public void handleCallRecords(Context context, List<CallRecord> records) {
                        // Only the first record is examined, so a matching record later in the
                        // list never triggers the broadcast. Its timestamp must be at or after
                        // DateUtils.getTodayStartMillis().
                        if (records != null && records.size() > 0
                                && (records.get(0).getCallAccepted() == 0
                                && records.get(0).getInitiator() == 0
                                && records.get(0).getTimestamp() >= DateUtils.getTodayStartMillis())) {
                            // Unlike the meeting broadcast, this intent carries no extras.
                            Intent intent = new Intent();
                            intent.setAction("com.iqiyi.sec.checkmissingcalls");
                            context.sendBroadcast(intent);
                        }
                    }
                }
        );
    }
}
