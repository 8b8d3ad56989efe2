package com.iqiyi.openqiju.meeting;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.MeetingRepeat;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.List;

/**
 * Meeting set-up around the start and the login: the repeat types the server offers, and the
 * first meeting of a new user.
 */
public class MeetingUtils {

    private static final String TAG = "MeetingUtils";
    /**
     * 60 * 60 * 1000 ms is 3,600,000 ms, one hour. The L makes the product a long, so a start time
     * plus this cannot overflow int.
     */
    private static final long DEFAULT_MEETING_DURATION = 60 * 60 * 1000L;

    /** The built-in repeat types are in QijuApp; the server's list replaces them on refresh. */
    public static void init(Context context) {
        LogUtil.logDebug(TAG, "repeat types: " + QijuApp.getRepeatTypes().size());
    }

    /** Asks the server for its repeat types with the saved login, if there is one. */
    public static void refresh(Context context) {
        long uid = UserPrefs.getUserId(context);
        String cookie = UserPrefs.getAuthCookie(context);
        // 0 and the empty string are what UserPrefs returns when nothing is saved, so without a
        // saved login no request is sent.
        if (uid == 0 || TextUtils.isEmpty(cookie)) {
            return;
        }
        ContactApi.requestRepeatTypes(context, uid, cookie, new UIUtils.UIResponseCallback2<List<MeetingRepeat>>() {
            @Override
            public void uiCallback(Context context, List<MeetingRepeat> types) {
                // A null or empty answer keeps the list already in QijuApp instead of emptying it.
                if (types != null && !types.isEmpty()) {
                    QijuApp.setRepeatTypes(types);
                }
            }

            @Override
            public void uiCallbackError(Context context, String code, String msg) {
                // A failure is only logged and nothing retries; the list stays as it was until the
                // next refresh.
                LogUtil.logDebug(TAG, "repeat types not refreshed: " + code + " " + msg);
            }
        });
    }

    /** A new user starts with one meeting of an hour, booked now. */
    public static void createDefaultMeeting(Context context) {
        // A user must be set in QijuApp before this runs; a null user throws on getUserId.
        UserInfo user = QijuApp.getUserInfo();
        long now = System.currentTimeMillis();
        // The end is the start plus one hour. For example, now = 1,000,000 gives an end of
        // 4,600,000.
        ContactApi.createMeeting(context, user.getUserId(), user.getToken(), now, now + DEFAULT_MEETING_DURATION,
                "1", "0", context.getString(R.string.qiju_hint_default_meeting_topic), null, -1L, "", 0,
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object result) {
                        LogUtil.logDebug(TAG, "default meeting created");
                    }

                    @Override
                    public void uiCallbackError(Context context, String code, String msg) {
                        LogUtil.logDebug(TAG, "default meeting not created: " + code + " " + msg);
                    }
                });
    }

    public static void prepareForNewUser(Context context) {
        createDefaultMeeting(context);
    }

    public static void onPageCreated(Context context, String page) {
        LogUtil.logDebug(TAG, "page created: " + page);
    }
}
