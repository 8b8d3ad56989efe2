/*
 * Exercises the calls screens against the shared ApiServer under Robolectric. Each test logs in a
 * phone number of its own through MeetingsTest.login, then creates server users and adds them as
 * contacts through ContactApi, so they come back from the server. It then builds the activities
 * and drives their views. Waiting goes through MeetingsTest.waitFor and Answer.await, giving
 * loading done off the test thread time to reach adapters and the local call-record store. Rows
 * are found by user id rather than by fixed index, because the adapter also holds items that are
 * null or have no positive user id.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.MeetingsTest.clickText;
import static com.iqiyi.openqiju.ui.activity.MeetingsTest.fragment;
import static com.iqiyi.openqiju.ui.activity.MeetingsTest.login;
import static com.iqiyi.openqiju.ui.activity.MeetingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.analytics.event.CallRecordDao;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.MergedCallRecord;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.adapter.viewholder.RecordViewHolder;
import com.iqiyi.openqiju.ui.activity.MeetingsTest.Answer;
import com.iqiyi.openqiju.ui.fragment.ContactListFragment;
import com.iqiyi.openqiju.ui.fragment.HistoryCallListFragment;
import com.iqiyi.openqiju.ui.fragment.SearchContactListFragment;
import com.iqiyi.openqiju.ui.fragment.SearchHistoryCallListFragment;
import com.iqiyi.openqiju.ui.widget.quicksidebar.QuickSideBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.api.ApiServer;

/** The calls home, contacts, member selection, search, rename and call history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class CallsTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes the user a contact of the logged-in user, through the app's API. */
    static ApiServer.User contact(String phone, String name) throws Exception {
        // Each call creates a new server user, and every test uses distinct phone numbers, so the
        // shared server never sees one twice.
        ApiServer.User u = ApiServer.shared().addUser(phone, name, 0);
        Answer added = new Answer();
        UserInfo me = QijuApp.getUserInfo();
        // Adds the contact as the logged-in user, signed with its auth cookie. The call blocks
        // until the server answers, so the next list load includes the contact.
        ContactApi.addContact(context(), me.getUserId(), me.getAuthCookie(), u.id, added);
        added.await();
        return u;
    }

    /** The contact list of a member picker (contacts only), once loaded with n contacts. */
    private static StickyListHeadersListView contactList(SelectMemberActivity[] holder, int n) throws Exception {
        // A new picker on each call. It is stored in holder[0] so the caller can reach the
        // activity as well as the returned list view.
        holder[0] = Robolectric.buildActivity(SelectMemberActivity.class,
                new Intent(context(), SelectMemberActivity.class).putExtra("selectMemberType", 103)).setup().get();
        // The fragment may not be attached yet, so the test waits for fragmentOrNull before
        // calling fragment.
        waitFor(() -> MeetingsTest.fragmentOrNull(holder[0], ContactListFragment.class) != null);
        ContactListFragment list = fragment(holder[0], ContactListFragment.class);
        StickyListHeadersListView view = list.getView().findViewById(R.id.listview);
        // Only real contacts are counted, so the wait ends once all n are loaded, whatever other
        // items the adapter holds.
        waitFor(() -> view.getAdapter() != null && contacts(view).size() == n);
        return view;
    }

    private static List<Contact> contacts(StickyListHeadersListView view) {
        List<Contact> found = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Contact c = (Contact) view.getAdapter().getItem(i);
            // Items that are null or carry no positive user id are left out, as they are not
            // contacts.
            if (c != null && c.getUserId() > 0) {
                found.add(c);
            }
        }
        return found;
    }

    /**
     * Returns the adapter index of the row for userId, counting every item. This is the index
     * getView takes and the list scrolls by.
     */
    private static int position(StickyListHeadersListView view, long userId) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Contact c = (Contact) view.getAdapter().getItem(i);
            if (c != null && c.getUserId() == userId) {
                return i;
            }
        }
        throw new AssertionError("no row of " + userId);
    }

    @Test
    public void choosingTwoContactsReturnsBoth() throws Exception {
        login("13706030001");
        ApiServer.User anna = contact("13706030002", "Anna");
        ApiServer.User bob = contact("13706030003", "Bob");
        contact("13706030004", "Carl");
        SelectMemberActivity[] picker = new SelectMemberActivity[1];
        // Three contacts were added, so the list counts as loaded at 3.
        StickyListHeadersListView view = contactList(picker, 3);

        for (ApiServer.User u : Arrays.asList(anna, bob)) {
            // getView builds a fresh row view for that position. Clicking its rl_base area is how
            // the user picks that contact.
            view.getAdapter().getView(position(view, u.id), null, view).findViewById(R.id.rl_base).performClick();
        }
        // The right-hand button of the bottom bar confirms, and the result code below is expected
        // to say so.
        picker[0].findViewById(R.id.rl_bottom).findViewById(R.id.tv_right).performClick();

        assertEquals(SelectMemberActivity.SELECT_ACTIVITY_RESULT_CONFIRM, shadowOf(picker[0]).getResultCode());
        // The chosen members come back as a parcelable list inside the "selectMember" bundle
        // extra.
        ArrayList<Contact> chosen = shadowOf(picker[0]).getResultIntent().getBundleExtra("selectMember")
                .getParcelableArrayList("members");
        HashSet<Long> ids = new HashSet<>();
        for (Contact c : chosen) {
            ids.add(c.getUserId());
        }
        // Compared as sets, since the order of the result is not checked.
        assertEquals(new HashSet<>(Arrays.asList(anna.id, bob.id)), ids);
    }

    @Test
    public void theSideBarLetterJumpsToTheFirstContactUnderIt() throws Exception {
        login("13706030101");
        // Eight Ann and eight Cid contacts, for example 13706030231 and 13706030232 when i is 3.
        // Phones ending 29x are left for the two B names, giving 18 with B between the A and C
        // rows.
        for (int i = 0; i < 8; i++) {
            contact("137060302" + i + "1", "Ann" + i);
            contact("137060302" + i + "2", "Cid" + i);
        }
        ApiServer.User firstB = contact("13706030290", "Bea");
        contact("13706030291", "Bil");
        SelectMemberActivity[] picker = new SelectMemberActivity[1];
        StickyListHeadersListView view = contactList(picker, 18);

        QuickSideBarView bar = picker[0].findViewById(R.id.quick_sidebar);
        // 16 dp per letter row, converted to pixels. This is the row height the test assumes for
        // the bar.
        float row = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context().getResources().getDisplayMetrics());
        // The test assumes the bar centres its three letters vertically. top is where A's row
        // starts, clamped at 0 if the bar is shorter than three rows.
        float top = Math.max(0, (bar.getHeight() - row * 3) / 2);   // letters A, B, C
        long now = SystemClock.uptimeMillis();
        // top + row * 1.5 is the middle of the second row, B. A down and an up at the same point
        // make a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, top + row * 1.5f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, top + row * 1.5f, 0));
        int expected = position(view, firstB.id);
        // The tap must scroll the list until the first B contact is the first visible position.
        waitFor(() -> view.getFirstVisiblePosition() == expected);
    }

    @Test
    public void searchFindsAContactByNamePinyinAndNumberAndItsCallRecord() throws Exception {
        UserInfo me = login("13706030301");
        ApiServer.User wang = contact("13706030302", "王小明");
        contact("13706030303", "Zoe");
        Answer call = new Answer();
        // Starts a call from the user to wang through the API, so there is a call record naming
        // him.
        ContactApi.startCall(context(), me.getAppId(), me.getUserId(), me.getAuthCookie(), null,
                String.valueOf(me.getUserId()), String.valueOf(wang.id), false, "0", call);
        call.await();
        // the call screen loads the contacts and the call history, as the user sees them before searching
        CallActivity home = Robolectric.buildActivity(CallActivity.class).setup().get();
        // Both conditions are needed: the one call record in the local store and wang among the
        // contact groups. Searching earlier could miss either.
        waitFor(() -> CallRecordDao.queryByUserPage(me.getUserId(), 0, 20).size() == 1
                && UserInfoManager.getInstance().getContactGroups().containsKey(wang.id));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.et_search);
        // each hit carries the part of the name or number it matched
        String[][] keys = {{"小明", "小明"}, {"wangxiao", "王小"}, {"030302", "030302"}};
        // Each pair is the typed text and the remark the single hit must carry. For example,
        // wangxiao matches 王小明 through its pinyin, and the remark is expected to be 王小, the
        // characters it covers.
        for (String[] key : keys) {
            box.setText(key[0]);
            waitFor(() -> {
                ListView list = fragment(search, SearchContactListFragment.class).getView().findViewById(R.id.listview);
                // Anything but exactly one row keeps the wait going, so a leftover result from the
                // previous key cannot pass.
                if (list.getAdapter() == null || list.getAdapter().getCount() != 1) {
                    return false;
                }
                Contact hit = (Contact) list.getAdapter().getItem(0);
                return hit.getUserId() == wang.id && key[1].equals(hit.getRemark());
            });
        }
        // One character must find the call with wang in the history list, checked through the
        // merged record's peer ids.
        box.setText("王");
        waitFor(() -> {
            ListView list = fragment(search, SearchHistoryCallListFragment.class).getView().findViewById(R.id.listview);
            return list.getAdapter() != null && list.getAdapter().getCount() == 1
                    && ((MergedCallRecord) list.getAdapter().getItem(0)).getPeerIdList().contains(wang.id);
        });
    }

    @Test
    public void aRenamedAliasShowsInTheContactList() throws Exception {
        login("13706030401");
        ApiServer.User ann = contact("13706030402", "Ann");
        SelectMemberActivity[] first = new SelectMemberActivity[1];
        contactList(first, 1);

        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class, new Intent(context(), RenameActivity.class)
                .putExtra("type", 101).putExtra("contactId", ann.id).putExtra("name", "")).setup().get();
        ((EditText) rename.findViewById(R.id.et_rename)).setText("Aunt Ann");
        // The test expects this tap to store the alias and finish the screen. The finishing is
        // what the wait watches for.
        rename.findViewById(R.id.tv_menu).performClick();
        waitFor(rename::isFinishing);

        SelectMemberActivity[] again = new SelectMemberActivity[1];
        // A new picker loads the contacts again, so the alias must come from the stored data, not
        // the earlier list.
        StickyListHeadersListView view = contactList(again, 1);
        View row = view.getAdapter().getView(position(view, ann.id), null, view);
        assertEquals("Aunt Ann", ((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void deletingACallRecordRemovesItOnTheServerAndLocally() throws Exception {
        UserInfo me = login("13706030501");
        ApiServer.User peer = contact("13706030502", "Peer");
        Answer call = new Answer();
        ContactApi.startCall(context(), me.getAppId(), me.getUserId(), me.getAuthCookie(), null,
                String.valueOf(me.getUserId()), String.valueOf(peer.id), false, "0", call);
        call.await();

        CallActivity home = Robolectric.buildActivity(CallActivity.class).setup().get();
        HistoryCallListFragment history = fragment(home, HistoryCallListFragment.class);
        ListView list = history.getView().findViewById(R.id.listview);
        // Besides the local record, the adapter must hold a real row beyond its footers before row
        // 0 can be long-pressed.
        waitFor(() -> CallRecordDao.queryByUserPage(me.getUserId(), 0, 20).size() == 1
                && list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount());
        // A long press on the row's left part is expected to open a dialog, whose delete-confirm
        // text is then clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_left).performLongClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context().getString(R.string.qiju_hint_delete_record_yes));
        // The local store must empty first. The server is then asked to confirm it holds no
        // records either.
        waitFor(() -> CallRecordDao.queryByUserPage(me.getUserId(), 0, 20).isEmpty());

        Answer left = new Answer();
        // Queries the server's records for this user. The list must be empty there too, not only
        // locally.
        ContactApi.queryRecords(context(), me.getUserId(), me.getAuthCookie(), 0L, -1, 20, 0, left);
        assertTrue(((List<?>) left.await()).isEmpty());
    }

    @Test
    public void aCallRecordWhosePeersHaveNoNamesShowsAndOpensItsDetail() throws Exception {
        login("13706030701");
        MergedCallRecord record = new MergedCallRecord();
        record.addCallId("c1");
        record.addTimestamp(System.currentTimeMillis());
        record.setPeerIds("5,6");
        // A lone comma with two peer ids gives peers 5 and 6 empty names, the case under test.
        record.setPeerNames(",");
        CallActivity home = Robolectric.buildActivity(CallActivity.class).setup().get();
        // The view holder is bound directly to the hand-built record, so no server data is
        // involved.
        RecordViewHolder row = new RecordViewHolder(home);
        row.bind(record);
        row.findViewById(R.id.tv_time).performClick();
        // Clicking the time starts the detail screen. Its intent is taken from the home activity's
        // started list and used to build that screen.
        Intent detail = shadowOf(home).getNextStartedActivity();
        HistoryCallDetailActivity screen = Robolectric.buildActivity(HistoryCallDetailActivity.class, detail).setup().get();
        // With no names, the detail screen must show an empty name.
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
    }

    /** A user found by the net search is offered Add (not yet a contact); the tap adds them. */
    @Test
    public void aUserFoundByNumberCanBeAdded() throws Exception {
        login("13706030601");
        // Finn exists on the server but is not added as a contact.
        ApiServer.shared().addUser("13706030602", "Finn", 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = search.findViewById(R.id.listview);
        ((EditText) search.findViewById(R.id.et_search)).setText("13706030602");
        // One row must appear for the typed number before the network search is tapped.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // populateItems lays out the list's child views, so getChildAt returns a row.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.rl_base).performClick();   // search the network
        TextView[] found = new TextView[1];
        waitFor(() -> {
            shadowOf(list).populateItems();
            // Looked up again on each round, because the row view can be replaced when results
            // arrive.
            found[0] = list.getChildAt(0).findViewById(R.id.tv_invite);
            return found[0] != null && found[0].getVisibility() == View.VISIBLE;
        });
        assertEquals(context().getString(R.string.qiju_hint_add), found[0].getText().toString());
        found[0].performClick();
        // After the tap, the button's text must change to the added hint.
        waitFor(() -> context().getString(R.string.qiju_hint_added).equals(found[0].getText().toString()));
    }
}
