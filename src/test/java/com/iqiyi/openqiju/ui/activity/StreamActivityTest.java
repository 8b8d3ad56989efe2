package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.StrictMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.iqiyi.loginui.model.LoginInfo;
import com.iqiyi.loginui.model.UserInfo;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.ui.dialog.ProgramListDialog;

import net.butterflytv.rtmp_client.RTMPMuxer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiServer;

/** Live streaming after the passport login: the user's programmes, the stream URL, the session and its end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class StreamActivityTest {
    private static ApiServer server;
    private static long uids = 77000;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.shared();
    }

    /**
     * The screen sets a process-wide VM policy that kills the process on a leaked closable; the
     * test JVM is one process for every test class, so the policy goes with the screen.
     */
    @After
    public void laxVmPolicy() {
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    /** The screen as the settings open it after a passport login (login_auto false, with the login's results). */
    private static ActivityController<StreamActivity> open(long uid) throws Exception {
        LoginInfo login = new LoginInfo();
        login.setAuthCookie("pp-cookie-" + uid);
        JSONObject passportUser = new JSONObject().put("uid", String.valueOf(uid)).put("nickname", "Ann").put("icon", "");
        UserInfo user = new UserInfo("", "", passportUser.toString(), "");
        Intent intent = new Intent(CallTestSupport.context(), StreamActivity.class)
                .putExtra("login_auto", false).putExtra("loginInfo", login).putExtra("userInfo", user);
        return Robolectric.buildActivity(StreamActivity.class, intent).setup();
    }

    @Test
    public void aPickedProgrammeStreamsToItsUrlAndStoppingEndsOnTheEndScreen() throws Exception {
        long uid = ++uids;
        long programme = server.addProgram(uid, "Morning show");
        ActivityController<StreamActivity> controller = open(uid);
        final StreamActivity stream = controller.get();
        waitFor("the programme list", () -> ShadowDialog.getLatestDialog() instanceof ProgramListDialog);
        Dialog list = ShadowDialog.getLatestDialog();
        ListView programmes = list.findViewById(R.id.lv_programs);
        shadowOf(programmes).populateItems();
        View row = programmes.getChildAt(0);
        assertEquals(1, programmes.getCount());

        row.findViewById(R.id.tv_start_stream).performClick();
        waitFor("the stream session", () -> RTMPMuxer.current() != null
                && ("rtmp://127.0.0.1/live/" + programme).equals(RTMPMuxer.current().url));

        stream.findViewById(R.id.iv_exit).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        MeetingsTest.findText(exit.getWindow().getDecorView(), "结束直播").performClick();
        Intent end = shadowOf(stream).getNextStartedActivity();
        assertEquals(StreamEndActivity.class.getName(), end.getComponent().getClassName());
        assertEquals(((TextView) stream.findViewById(R.id.chronometer_stream_duration)).getText().toString(),
                end.getStringExtra("duration"));
        assertTrue(stream.isFinishing());

        StreamEndActivity endScreen = Robolectric.buildActivity(StreamEndActivity.class, end).setup().get();
        assertEquals(endScreen.getString(R.string.pgc_stream_duration, end.getStringExtra("duration")),
                ((TextView) endScreen.findViewById(R.id.tv_stream_duration)).getText().toString());
    }

    @Test
    public void aStreamUrlTheServerRefusesShowsTheServersMessageAndNoSessionStarts() throws Exception {
        long uid = ++uids;
        long programme = server.addProgram(uid, "Evening show");
        ActivityController<StreamActivity> controller = open(uid);
        waitFor("the programme list", () -> ShadowDialog.getLatestDialog() instanceof ProgramListDialog);
        final Dialog list = ShadowDialog.getLatestDialog();
        ListView programmes = list.findViewById(R.id.lv_programs);
        shadowOf(programmes).populateItems();
        server.failNext("live/saveStream", 500);
        programmes.getChildAt(0).findViewById(R.id.tv_start_stream).performClick();
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != list);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(list.isShowing());
        assertTrue(RTMPMuxer.current() == null || !("rtmp://127.0.0.1/live/" + programme).equals(RTMPMuxer.current().url));
        controller.pause().stop().destroy();
    }
}
