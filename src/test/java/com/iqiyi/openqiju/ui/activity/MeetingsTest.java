/*
 * Covers the meetings screens against the API server: booking through ScheduledConferenceFragment
 * in CreateMeetingActivity, the upcoming list in MeetingsActivity, attendees on the detail screen,
 * cancelling one meeting or a weekly series, an instant meeting from a shake, and joining by
 * keypad. Results are checked in the UI and, where it matters, by calling ContactApi.fetchMeetings
 * directly and collecting its callback in Answer. waitFor advances the main looper by 20 ms and
 * sleeps 10 ms of real time on each turn. Network replies from other threads and posted UI work
 * can therefore both progress. The static helpers (login, fragment lookup, text search, toast
 * reading) are package-visible for other tests.
 */
package com.iqiyi.openqiju.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.fragment.ScheduledConferenceFragment;
import com.iqiyi.openqiju.ui.widget.KeyboardPassword;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

/** The meetings screens against the stand-in API server: book, list, detail, cancel, join. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class MeetingsTest {

    /**
     * One server instance shared by all tests in the class.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.shared();
    }

    private static Context context() {
        // The application object serves as context for intents, strings and API calls.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls until done is true or 10000 ms of wall-clock time pass, then fails with "timed out";
     * the condition is checked after idling, so the first check already sees work posted before
     * the call.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // the main looper's clock moves on a little each turn, so posted delays and frames run
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives background threads time to deliver replies between looper
            // turns.
            Thread.sleep(10);
        }
    }

    /** What a callback was answered. */
    static class Answer extends UIUtils.UIResponseCallback2<Object> {
        Object value;

        @Override
        public void uiCallback(Context context, Object data) {
            // A null result is stored as the string "null" so that await can tell "answered with
            // null" apart from "not answered yet".
            value = data == null ? "null" : data;
        }

        @Override
        public void uiCallbackError(Context context, String code, String msg) {
            // Errors are recorded as "error:" plus the code, so a test expecting a list fails on
            // the cast instead of hanging.
            value = "error:" + code;
        }

        Object await() throws Exception {
            waitFor(() -> value != null);
            return value;
        }
    }

    /** Logs in with the SMS code, as the login screen does, and makes the user the app's user. */
    static UserInfo login(String phone) throws Exception {
        // Setting the user on the app makes later API calls and screens use this user's id and
        // token.
        UserInfo user = CallTestSupport.loginOnTheServer(ApiServer.shared(), phone);
        QijuApp.setUserInfo(user);
        return user;
    }

    /** The fragment of the type in the activity, also among child fragments (tabs), else null. */
    static <T extends Fragment> T fragmentOrNull(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Throws an AssertionError naming the type, so a test fails at the lookup rather than with
        // a later NullPointerException.
        T f = fragmentOrNull(activity, type);
        if (f == null) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return f;
    }

    /**
     * Depth-first: each fragment is matched first, then its child fragments; children of fragments
     * that are not added are skipped.
     */
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Clicks the view under root that shows the text. */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        // Fails with the text in the message when no view shows it.
        assertNotNull("no view showing " + text, v);
        v.performClick();
    }

    /**
     * Returns the first TextView (depth-first) whose text equals the given text exactly, or null.
     */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown; otherwise reads the text from the first child of the
        // toast's view group.
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    private static UserInfo contact(ApiServer.User u) {
        // Only the id and nickname are copied, which is all the schedule form receives here.
        UserInfo c = new UserInfo();
        c.setUserId(u.id);
        c.setNickname(u.nickname);
        return c;
    }

    /** The schedule form of a new CreateMeetingActivity, subject set. */
    private static ScheduledConferenceFragment scheduleForm(String subject) throws Exception {
        FragmentActivity create = Robolectric.buildActivity(CreateMeetingActivity.class).setup().get();
        // Idling lets pending fragment transactions commit before the form is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledConferenceFragment form = fragment(create, ScheduledConferenceFragment.class);
        ((EditText) form.getView().findViewById(R.id.et_meeting_subject)).setText(subject);
        return form;
    }

    /** The meetings of the upcoming list of a new MeetingsActivity, once loaded. */
    private static List<BookedMeeting> upcoming(MeetingsActivity[] holder) throws Exception {
        MeetingsActivity list = Robolectric.buildActivity(MeetingsActivity.class).setup().get();
        holder[0] = list;
        ListView view = list.findViewById(R.id.listview);
        List<BookedMeeting> meetings = new ArrayList<>();
        // More than one adapter item is needed, and the loop below leaves out the footer views;
        // with one footer, that means at least one meeting is loaded.
        waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 1);
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount() - view.getFooterViewsCount(); i++) {
            meetings.add((BookedMeeting) adapter.getItem(i));
        }
        return meetings;
    }

    @Test
    public void aBookedMeetingWithTwoAttendeesIsListedShowsThemAndIsGoneOnceCancelled() throws Exception {
        login("13706020001");
        ApiServer.User alice = server.addUser("13706020002", "Alice", 0);
        ApiServer.User bob = server.addUser("13706020003", "Bob", 0);

        ScheduledConferenceFragment form = scheduleForm("Plan review");
        // the attendees picked in SelectMemberActivity come back as its result
        ArrayList<Contact> picked = new ArrayList<>();
        picked.add(contact(alice));
        picked.add(contact(bob));
        Bundle members = new Bundle();
        members.putParcelableArrayList("members", picked);
        // Calls the form's result handler directly with the same shape SelectMemberActivity
        // returns: a bundle under "selectMember" holding the contacts under "members".
        form.onActivityResult(0, 1, new Intent().putExtra("selectMember", members));
        form.getView().findViewById(R.id.btn_create_meeting).performClick();
        // On success, creating the meeting finishes the create screen.
        waitFor(() -> form.getActivity().isFinishing());

        MeetingsActivity[] list = new MeetingsActivity[1];
        List<BookedMeeting> meetings = upcoming(list);
        assertEquals(1, meetings.size());
        BookedMeeting booked = meetings.get(0);
        assertEquals("Plan review", booked.getTopic());

        MeetingDetailActivity detail = Robolectric.buildActivity(MeetingDetailActivity.class,
                new Intent(context(), MeetingDetailActivity.class).putExtra("MeetingInfo", booked)).setup().get();
        TextView attendees = detail.findViewById(R.id.tv_attendee_content);
        waitFor(() -> attendees.getText().toString().contains("Alice") && attendees.getText().toString().contains("Bob"));

        // the row's cancel button, then "yes" in the confirm dialog
        ListView view = list[0].findViewById(R.id.listview);
        // getView builds a fresh row for item 0; its cancel button acts on that meeting.
        View row = view.getAdapter().getView(0, null, view);
        row.findViewById(R.id.tv_right_right).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        clickText(confirm.getWindow().getDecorView(), context().getString(R.string.qiju_hint_yes));
        waitFor(() -> view.getVisibility() == View.GONE);   // the no-meetings view replaces the list

        Answer left = new Answer();
        // Asks the server directly; an empty list shows the cancellation reached the server and
        // not just the screen.
        ContactApi.fetchMeetings(context(), QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(),
                System.currentTimeMillis(), 20, 1, 1, left);
        assertTrue(((List<?>) left.await()).isEmpty());
    }

    @Test
    public void cancellingAllOfAWeeklyMeetingRemovesItsRepeats() throws Exception {
        login("13706020011");
        ScheduledConferenceFragment form = scheduleForm("Weekly");
        form.getView().findViewById(R.id.tv_repeat).performClick();
        // The repeat choices appear in a popup window, read back as the latest one shown.
        View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickText(sheet, context().getString(R.string.qiju_meetings_repeat_type_repeat_everyweek));
        form.getView().findViewById(R.id.tv_repeat_end).performClick();
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar in20Days = Calendar.getInstance();
        in20Days.add(Calendar.DAY_OF_MONTH, 20);
        // Sets the repeat end 20 days from today.
        end.updateDate(in20Days.get(Calendar.YEAR), in20Days.get(Calendar.MONTH), in20Days.get(Calendar.DAY_OF_MONTH));
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date dialog delivers its result through its handler, so idling is needed before
        // creating.
        shadowOf(Looper.getMainLooper()).idle();   // the dialog's buttons answer through its handler
        form.getView().findViewById(R.id.btn_create_meeting).performClick();
        waitFor(() -> form.getActivity().isFinishing());

        MeetingsActivity[] list = new MeetingsActivity[1];
        List<BookedMeeting> meetings = upcoming(list);
        assertEquals(3, meetings.size());   // this week's and the two repeats within 20 days
        // Finds the earliest start instead of relying on list order; e.g. start times [t+7d, t,
        // t+14d] give first = 1.
        int first = 0;
        for (int i = 1; i < meetings.size(); i++) {
            first = meetings.get(i).getStartTime() < meetings.get(first).getStartTime() ? i : first;
        }

        // the first occurrence's cancel button, then "cancel all"
        ListView view = list[0].findViewById(R.id.listview);
        view.getAdapter().getView(first, null, view).findViewById(R.id.tv_right_right).performClick();
        View options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickText(options, context().getString(R.string.qiju_meetings_repeat_cancel_all_confirm_msg));
        waitFor(() -> view.getVisibility() == View.GONE);
    }

    @Test
    public void anInstantMeetingFromAShakeJoinsItsRoom() throws Exception {
        login("13706020021");
        ShakeOffActivity shake = Robolectric.buildActivity(ShakeOffActivity.class).setup().get();
        // onShake is called directly in place of a sensor event.
        shake.onShake();
        TextView join = shake.findViewById(R.id.tv_join_room);
        // The join button becomes enabled once the instant meeting exists.
        waitFor(join::isEnabled);
        join.performClick();

        Intent call = shadowOf(shake).getNextStartedActivity();
        assertEquals(GroupVideoChatActivity.class.getName(), call.getComponent().getClassName());
        Answer booked = new Answer();
        ContactApi.fetchMeetings(context(), QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(),
                System.currentTimeMillis(), 20, 1, 1, booked);
        // The user's only meeting is the instant one; its room id and session id must match what
        // the call screen was given.
        BookedMeeting meeting = (BookedMeeting) ((List<?>) booked.await()).get(0);
        assertEquals(meeting.getRoomId(), call.getStringExtra("roomId"));
        assertEquals(meeting.getSessionId(), call.getStringExtra("callId"));
        assertTrue(call.getBooleanExtra("join", false));

        // the key the shake showed, typed on the join screen's keypad, joins the same room
        JoinRoomActivity keypad = Robolectric.buildActivity(JoinRoomActivity.class).setup().get();
        KeyboardPassword keys = keypad.findViewById(R.id.keyboard);
        // Each digit is typed by clicking the keypad key that shows it.
        for (char digit : meeting.getSessionId().toCharArray()) {
            clickText(keys, String.valueOf(digit));
        }
        ((ViewGroup) keys.getChildAt(3)).getChildAt(0).performClick();       // join
        Intent[] joined = new Intent[1];
        // Captures the started intent from inside the lambda through a one-element array.
        waitFor(() -> (joined[0] = shadowOf(keypad).getNextStartedActivity()) != null);
        assertEquals(meeting.getRoomId(), joined[0].getStringExtra("roomId"));
    }

    @Test
    public void joiningANumberTheServerDoesNotKnowShowsTheError() throws Exception {
        login("13706020031");
        JoinRoomActivity join = Robolectric.buildActivity(JoinRoomActivity.class).setup().get();
        KeyboardPassword keys = join.findViewById(R.id.keyboard);
        // Types "999", a number the server has no meeting for.
        for (int i = 0; i < 3; i++) {
            ((ViewGroup) keys.getChildAt(2)).getChildAt(2).performClick();   // "9"
        }
        ((ViewGroup) keys.getChildAt(3)).getChildAt(0).performClick();       // join
        String error = join.getString(R.string.join_room_session_id_error);
        waitFor(() -> error.equals(latestToast()));
        // No call screen may be started for an unknown number.
        assertEquals(null, shadowOf(join).getNextStartedActivity());
    }

    @Test
    public void aStartInThePastIsRefusedAndAnEmptySubjectKeepsCreateDisabled() throws Exception {
        login("13706020041");
        ScheduledConferenceFragment form = scheduleForm("Too late");
        View create = form.getView().findViewById(R.id.btn_create_meeting);
        // With a subject set, create starts out enabled.
        assertTrue(create.isEnabled());

        Calendar before = Calendar.getInstance();
        // A start two minutes before now, entered through the date picker and then the time picker
        // it opens.
        before.add(Calendar.MINUTE, -2);
        form.getView().findViewById(R.id.tv_start_time).performClick();
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog's buttons answer through its handler
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(before.get(Calendar.HOUR_OF_DAY), before.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        create.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The past start is refused with a toast, and the screen stays open.
        assertEquals(context().getString(R.string.qiju_meetings_start_time_err), latestToast());
        assertFalse(form.getActivity().isFinishing());

        ((EditText) form.getView().findViewById(R.id.et_meeting_subject)).setText("");
        assertFalse(create.isEnabled());
    }
}
