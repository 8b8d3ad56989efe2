/*
 * Opens MeetingPadActivity the way MeetingDetailActivity's rows open it, and checks both of its
 * uses. The first is a shared pad page loaded in a WebView with JavaScript on. The second is a
 * recorded meeting video played in an IjkVideoView backed by Robolectric's ShadowMediaPlayer.
 * Media is registered up front with a duration (and, for one test, a scheduled error), and the
 * main looper clock is advanced explicitly. This is what makes playback start, complete or fail,
 * and bring up the end or error dialog. shows and clickText walk a dialog's view tree to read and
 * press its text.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.ijkplayer.IjkVideoView;
import com.iqiyi.openqiju.model.BookedMeeting;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.api.ApiServer;

/** The meeting pad and the meeting video player, opened as the meeting's detail screen opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class MeetingPadActivityTest {
    private static ApiServer server;
    /**
     * Pre-incremented per login, so the first login's phone ends in 1001 and later ones never
     * repeat within the run.
     */
    private static int users;

    @BeforeClass
    public static void startServers() throws Exception {
        server = ApiServer.shared();
        // The return value is not kept.
        CallTestSupport.relay();   // joined to the API server, where the logins' SIP accounts go
    }


    /**
     * Depth-first search for a TextView whose text equals the given text; returns true at the
     * first match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs in a fresh user each call and builds a meeting owned by that user, starting now and
     * ending an hour later (3600000 ms), with session id "s-" plus usid.
     */
    private static MeetingDetailActivity detail(String usid) throws Exception {
        CallTestSupport.login(server, "1370605" + (1000 + ++users));
        BookedMeeting meeting = new BookedMeeting();
        meeting.setUsId(usid);
        meeting.setSessionId("s-" + usid);
        meeting.setUid(QijuApp.getUserInfo().getUserId());
        meeting.setStartTime(System.currentTimeMillis());
        meeting.setEndTime(System.currentTimeMillis() + 3600000L);
        // setup() takes the screen through create, start and resume before returning it.
        return Robolectric.buildActivity(MeetingDetailActivity.class,
                new Intent(CallTestSupport.context(), MeetingDetailActivity.class).putExtra("MeetingInfo", meeting)).setup().get();
    }

    private static MeetingPadActivity play(String url) {
        // The same usage value the detail screen's video row is asserted to send.
        Intent intent = new Intent(CallTestSupport.context(), MeetingPadActivity.class)
                .putExtra("usage", 50001).putExtra("url", url);
        return Robolectric.buildActivity(MeetingPadActivity.class, intent).setup().get();
    }

    @Test
    public void aMeetingsPadOpensOnTheUrlTheServerGaveForIt() throws Exception {
        final MeetingDetailActivity detail = detail("u-pad");
        // The pad row only shows once the detail screen has heard back from the server, so the
        // test polls for it.
        waitFor("the pad row", () -> detail.findViewById(R.id.rl_meeting_doc).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.rl_meeting_doc).performClick();
        Intent pad = shadowOf(detail).getNextStartedActivity();
        assertEquals(MeetingPadActivity.class.getName(), pad.getComponent().getClassName());
        assertEquals(50002, pad.getIntExtra("usage", 0));
        // The URL is passed as the failure message so a mismatch shows what was sent.
        assertTrue(pad.getStringExtra("url"), pad.getStringExtra("url").startsWith(server.url() + "/pad?sessionID="));
        // Opens a real HTTP connection to confirm the server serves the pad URL with status 200.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(pad.getStringExtra("url")).openConnection()).getResponseCode());

        MeetingPadActivity screen = Robolectric.buildActivity(MeetingPadActivity.class, pad).setup().get();
        WebView web = screen.findViewById(R.id.wv_doc);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The WebView shadow records the last URL given to loadUrl.
        assertEquals(pad.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void aRecordedVideoPlaysTheUrlAndItsEndClosesTheScreen() throws Exception {
        String url = server.url() + "/video/u-1.mp4";
        // Tying the recording to u-video is what makes the detail screen show the video row.
        server.addRecording("u-video", url);
        // Registers a 2000 ms clip for this URL so ShadowMediaPlayer can prepare it; without media
        // info for the source, the shadow player has nothing to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CallTestSupport.context(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        final MeetingDetailActivity detail = detail("u-video");
        waitFor("the video row", () -> detail.findViewById(R.id.rl_meeting_video).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.rl_meeting_video).performClick();
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(50001, player.getIntExtra("usage", 0));
        MeetingPadActivity screen = Robolectric.buildActivity(MeetingPadActivity.class, player).setup().get();
        IjkVideoView video = screen.findViewById(R.id.vv_video);
        assertEquals(Uri.parse(url), video.getVideoUri());
        // Runs the posted prepare callbacks so playback has started before isPlaying is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());

        // 2100 ms passes the clip's 2000 ms end, so completion fires and the end dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Dialog end = ShadowDialog.getLatestDialog();
        assertNotNull(end);
        assertTrue(shows(end.getWindow().getDecorView(), screen.getString(R.string.qiju_hint_live_complete_or_error_title)));
        assertTrue(shows(end.getWindow().getDecorView(), screen.getString(R.string.qiju_hint_confirm)));
        // The confirm button must finish the screen.
        clickText(end.getWindow().getDecorView(), screen.getString(R.string.qiju_hint_confirm));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theVideoPlaysOnWhenTheScreenComesBackAndStopsWhenItCloses() throws Exception {
        String url = server.url() + "/video/u-2.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CallTestSupport.context(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<MeetingPadActivity> screen = Robolectric.buildActivity(MeetingPadActivity.class,
                new Intent(CallTestSupport.context(), MeetingPadActivity.class).putExtra("usage", 50001).putExtra("url", url)).setup();
        IjkVideoView video = screen.get().findViewById(R.id.vv_video);
        shadowOf(Looper.getMainLooper()).idle();

        // A full background-and-return cycle; the video must be playing again after resume.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());
        // Destroying the screen must stop playback.
        screen.pause().stop().destroy();
        assertFalse(video.isPlaying());
    }

    @Test
    public void aPlayerErrorReachesTheScreensErrorDialog() throws Exception {
        String url = server.url() + "/video/broken.mp4";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // Schedules a player error with the values 1 and -1004 at 500 ms; idling 600 ms below
        // passes that point.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CallTestSupport.context(), Uri.parse(url)), info);
        MeetingPadActivity screen = play(url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertTrue(shows(error.getWindow().getDecorView(), screen.getString(R.string.qiju_hint_live_complete_or_error_title)));
    }

    /**
     * Unlike shows, this does not stop at the first match inside a group; it keeps going through
     * siblings, so every matching view under the root is clicked.
     */
    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
