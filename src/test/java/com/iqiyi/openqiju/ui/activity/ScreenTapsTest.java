/*
 * Exercises screens through real touch input instead of performClick: tap sends down and up
 * MotionEvents to the root view at a view's centre, so the view's size, its place in the window
 * and any views over it decide whether the tap lands. shown draws frames until a view with the
 * given text is laid out inside the window. Most tests chain login, open, shown and tap, then read
 * the intent the tapped screen started. open records every controller so that closeScreens
 * destroys each screen after the test, and contact avatars are PNGs posted to an upload server
 * started once for the class.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallsTest.contact;
import static com.iqiyi.openqiju.ui.activity.MeetingsTest.findText;
import static com.iqiyi.openqiju.ui.activity.MeetingsTest.login;
import static com.iqiyi.openqiju.ui.activity.MeetingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.activity.MeetingsTest.Answer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import stubs.api.ApiServer;
import stubs.upload.UploadServer;

/**
 * The screens as a finger reaches them: each tap lands on the window at the centre of what the
 * user sees, so a view that is 0 px high, outside the window or covered by another gets nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class ScreenTapsTest {

    /** Screens this test opened: destroyed after it, so that no list stays registered with the managers. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The upload service, where contacts keep their avatars. */
    private static UploadServer upload;

    @BeforeClass
    public static void startUpload() throws Exception {
        // Started once for the class and reused by every picture upload.
        upload = new UploadServer();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the screen to resumed and records its controller for closeScreens.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Runs after each test even when it fails, so no screen outlives its test.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /** Touches the window at the view's centre for holdMillis, then lifts. */
    static void tap(View view, long holdMillis) {
        // The event goes to the root view, as the window delivers it, so coordinates are in window
        // space and views drawn on top receive it first.
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Worked example: a view at (100, 200) in the window, 80 x 40 px, is tapped at (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // A zero-sized view or a centre past the window's width or height fails here instead of
        // swallowing the tap silently.
        assertTrue(view + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(view + " is outside the window", x < window.getWidth() && y < window.getHeight());
        // Both events share one down time; holdMillis of looper time passes between them, so 50 ms
        // gives a plain tap and the 1000 ms used below a long press.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click or long-click handlers the view posts on release.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A short hold of 50 ms, read as a plain tap.
     */
    static void tap(View view) {
        tap(view, 50);
    }

    /** The view showing the text in the activity's window, once laid out inside it (pages may slide in). */
    private static View shown(Activity activity, String text) throws Exception {
        View window = activity.getWindow().getDecorView();
        View[] found = new View[1];
        int[] at = new int[2];
        // One canvas the size of the window, reused for every frame drawn while waiting.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            // Without a drawn frame, a sliding page would never move and its views would stay
            // outside the window.
            window.draw(screen);   // a frame, which moves what scrolls (a sliding page) on
            found[0] = findText(window, text);
            // The view must be visible, its parents included, and have no layout pending, so its
            // position below is final.
            if (found[0] == null || !found[0].isShown() || found[0].isLayoutRequested()) {
                return false;
            }
            found[0].getLocationInWindow(at);
            // Only the view's top-left corner is checked against the window; tap then checks the
            // centre.
            return at[0] >= 0 && at[0] < window.getWidth() && at[1] >= 0 && at[1] < window.getHeight();
        });
        return found[0];
    }

    @Test
    public void theMeetingsGuideGivesWayToTheListWhoseButtonsOpenTheirScreens() throws Exception {
        login("13706050001");
        MeetingsActivity meetings = open(MeetingsActivity.class, new Intent(context(), MeetingsActivity.class));
        View next = meetings.findViewById(R.id.iv_remind_next);
        // The guide overlay is tapped through two steps, next and then known, and both must be
        // gone before the list buttons underneath can receive taps.
        waitFor(() -> next.isShown() && next.getHeight() > 0);
        tap(next);
        View known = meetings.findViewById(R.id.iv_remind_known);
        waitFor(known::isShown);
        tap(known);
        waitFor(() -> !next.isShown() && !known.isShown());

        tap(meetings.findViewById(R.id.tv_create_meeting));
        // Reading the started activity consumes it, so the join check below sees only the second
        // tap's intent.
        assertEquals(CreateMeetingActivity.class.getName(),
                shadowOf(meetings).getNextStartedActivity().getComponent().getClassName());
        tap(meetings.findViewById(R.id.tv_join_meeting));
        assertEquals(JoinRoomActivity.class.getName(),
                shadowOf(meetings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMeetingsDetailSharesAndClosesByItsIcons() throws Exception {
        UserInfo me = login("13706050011");
        Answer booked = new Answer();
        // The meeting starts an hour from now and lasts one hour (3,600,000 ms each).
        long start = System.currentTimeMillis() + 3600_000L;
        ContactApi.reserveMeeting(context(), me.getUserId(), me.getToken(), start, start + 3600_000L, "0", "0",
                "Plan review", null, -1L, "noRepeat", 0, booked);
        // The callback result is a list whose first entry is the booked meeting.
        BookedMeeting meeting = (BookedMeeting) ((List<?>) booked.await()).get(0);
        MeetingDetailActivity detail = open(MeetingDetailActivity.class,
                new Intent(context(), MeetingDetailActivity.class).putExtra("MeetingInfo", meeting));
        // Waiting for the title ensures the detail screen is laid out before its icons are tapped.
        shown(detail, "Plan review");

        tap(detail.findViewById(R.id.iv_share));
        // The share panel is a PopupWindow, read from the application's shadow.
        android.widget.PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no share panel", share != null && share.isShowing());
        share.dismiss();
        tap(detail.findViewById(R.id.iv_close));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aContactRowOpensTheProfileOnATapAndOffersDeleteOnALongPress() throws Exception {
        login("13706050021");
        ApiServer.User anna = contact("13706050022", "Anna");
        CallActivity calls = open(CallActivity.class, new Intent(context(), CallActivity.class));
        // The contacts tab has to be opened before the contact row is shown.
        tap(shown(calls, context().getString(R.string.qiju_hint_tab_contacts)));

        tap(shown(calls, "Anna"));
        Intent profile = shadowOf(calls).getNextStartedActivity();
        assertEquals(UserInfoDetailActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the tapped contact as a parcel whose user id is the added
        // contact's.
        assertEquals(anna.id, ((Contact) profile.getParcelableExtra("UserInfoDetail")).getUserId());

        // A one-second hold is a long press, which must open the delete dialog instead of the
        // profile.
        tap(shown(calls, "Anna"), 1000);
        Dialog delete = ShadowDialog.getLatestDialog();
        assertTrue("no delete dialog", delete != null && delete.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // names measured as the device measures them
    public void aSecondMemberIsPickedWhileTheFirstShowsInTheBottomBar() throws Exception {
        login("13706050031");
        ApiServer.User cleo = contact("13706050032", "Cleo");
        ApiServer.User dan = contact("13706050033", "Dan");
        SelectMemberActivity picker = open(SelectMemberActivity.class,
                new Intent(context(), SelectMemberActivity.class).putExtra("selectMemberType", 103));

        tap(shown(picker, "Cleo"));
        tap(shown(picker, "Dan"));
        View picked = picker.findViewById(R.id.rl_bottom).findViewById(R.id.gridview);
        // A name is whole when its visible rectangle is as wide as the view itself; a narrower
        // rectangle means the bar's edge cuts it.
        for (String name : new String[]{"Cleo", "Dan"}) {   // each whole in the bar, not cut by its edge
            waitFor(() -> {
                View shownName = findText(picked, name);
                Rect seen = new Rect();
                return shownName != null && shownName.getGlobalVisibleRect(seen) && seen.width() == shownName.getWidth();
            });
        }
        // The confirm button of the bottom bar returns the picked members in the result intent's
        // bundle.
        tap(picker.findViewById(R.id.rl_bottom).findViewById(R.id.tv_right));

        ArrayList<Contact> chosen = shadowOf(picker).getResultIntent().getBundleExtra("selectMember")
                .getParcelableArrayList("members");
        HashSet<Long> ids = new HashSet<>();
        for (Contact c : chosen) {
            ids.add(c.getUserId());
        }
        // Compared as sets, so the order in which the members come back does not matter.
        assertEquals(new HashSet<>(java.util.Arrays.asList(cleo.id, dan.id)), ids);
    }

    /** A w x h picture, stored on the upload service as a contact's phone stores its avatar: its share URL. */
    private static String uploadedPicture(int w, int h) throws Exception {
        // A solid red PNG of the given size, so the shown bitmap can be checked against w and h.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes are posted as the raw body; the JSON answer gives the stored file's share
        // URL under data.
        HttpURLConnection post = (HttpURLConnection) new URL(upload.url() + "/common_upload?file_type=png").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(png.toByteArray());
        }
        String answer = new String(post.getInputStream().readAllBytes(), "UTF-8");
        return new JSONObject(answer).getJSONObject("data").getString("share_url");
    }

    /** The profile of a new contact with a w x h picture, as a tap on its row in the contact list opens it. */
    private UserInfoDetailActivity profileWithPicture(String myPhone, String phone, String name, int w, int h)
            throws Exception {
        login(myPhone);
        // The avatar is set on the server's user after the contact is added, before the contact
        // list screen loads it.
        contact(phone, name).avatar = uploadedPicture(w, h);
        CallActivity calls = open(CallActivity.class, new Intent(context(), CallActivity.class));
        tap(shown(calls, context().getString(R.string.qiju_hint_tab_contacts)));
        tap(shown(calls, name));
        // The profile is opened from the intent the contact row's tap started.
        return open(UserInfoDetailActivity.class, shadowOf(calls).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the device's bitmap decoding, as the start command runs it
    public void aTapOnAContactsAvatarShowsItsPicture() throws Exception {
        UserInfoDetailActivity profile = profileWithPicture("13706050041", "13706050042", "Eve", 90, 60);
        tap(profile.findViewById(R.id.iv_icon));
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), intent.getComponent().getClassName());

        ImageView zoom = open(ImageZoomActivity.class, intent).findViewById(R.id.zoom_drawee_view);
        waitFor(() -> zoom.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) zoom.getDrawable()).getBitmap();
        // The zoom screen keeps the picture's 90 x 60 size, as the decoded bitmap shows.
        assertEquals(90, shown.getWidth());
        assertEquals(60, shown.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aProfileWithAPictureKeepsItsVideoCallButtonInTheWindow() throws Exception {
        // A tall 90 x 600 picture; once it is drawn as the background, tap asserts the video call
        // button still lies inside the window.
        UserInfoDetailActivity profile = profileWithPicture("13706050051", "13706050052", "Fay", 90, 600);
        waitFor(() -> ((ImageView) profile.findViewById(R.id.iv_icon_bg)).getDrawable() != null);
        tap(profile.findViewById(R.id.btn_video_chat));
        assertEquals(PeerVideoChatActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
