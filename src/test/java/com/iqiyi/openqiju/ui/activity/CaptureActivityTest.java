/*
 * Drives CaptureActivity with made-up camera frames and checks the desktop-login flow that follows
 * a decoded QR code. Each test logs a fresh user into the shared API server and registers one
 * front-facing camera with the shadow camera. It then builds the activity and hands it its preview
 * surface so the camera starts. show waits for a pending frame request and pushes a frame built by
 * frame through the shadow camera. The approval tests then build ExternalLoginActivity from the
 * started intent and check its result code, its latest toast and the approver the server recorded.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.camera.CallManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

/** The QR scan: camera frames through the zbar decode path to the desktop-login approval. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class CaptureActivityTest {
    private static ApiServer server;
    /**
     * Counts setUp runs across the class so each test logs in under a different phone number.
     */
    private static int users;

    private ActivityController<CaptureActivity> controller;
    private CaptureActivity capture;

    @BeforeClass
    public static void startServers() throws Exception {
        server = ApiServer.shared();
        CallTestSupport.relay();   // joined to the API server, where the logins' SIP accounts go
    }


    @Before
    public void setUp() throws Exception {
        // The pre-increment makes the first test's number 1370604 followed by 1001, the second
        // 1002, and so on.
        CallTestSupport.login(server, "1370604" + (1000 + ++users));
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers the camera at index 0 before the activity is built, so the camera it opens
        // during setup has this info.
        ShadowCamera.addCameraInfo(0, info);
        controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        capture = controller.get();
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        // Calls the activity's surface callback directly with the preview's holder, so the camera
        // preview starts under the shadowed view.
        capture.surfaceCreated(preview.getHolder());
    }

    /** A camera frame (NV21) of the preview's size showing the text as a QR code, or an empty one. */
    private static byte[] frame(String text) throws Exception {
        Point size = CallManager.getInstance().getCameraResolution();
        int w = size.x;
        int h = size.y;
        // NV21 holds a full luma plane followed by a chroma plane half its size, so 640x480 needs
        // 640*480*3/2 = 460,800 bytes; only the luma plane is written below, leaving chroma at
        // zero.
        byte[] data = new byte[w * h * 3 / 2];
        // A uniform gray background gives an empty frame no dark modules to decode.
        java.util.Arrays.fill(data, 0, w * h, (byte) 200);
        if (text != null) {
            // The code takes three quarters of the shorter side: for 640x480 that is 360 pixels,
            // placed at left (640-360)/2 = 140 and top (480-360)/2 = 60.
            int side = Math.min(w, h) * 3 / 4;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (w - side) / 2;
            int top = (h - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Dark modules become near-black (10) and light ones near-white (245), written
                    // into the luma plane at offset (top+y)*w+left+x.
                    data[(top + y) * w + left + x] = code.get(x, y) ? (byte) 10 : (byte) 245;
                }
            }
        }
        return data;
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field inherited from a superclass
     * throws NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Waits until the scan asks the camera for a frame, then hands it this one. */
    private static void show(byte[] frame) throws Exception {
        final Object previewCallback = field(CallManager.getInstance(), "previewCallback");
        // A non-null handler on the preview callback is taken as the sign that a frame request is
        // pending; a frame pushed before that could find no handler to deliver to.
        waitFor("a frame request", () -> field(previewCallback, "handler") != null);
        // The bytes go through the shadow of the camera CallManager holds, so they arrive as a
        // real preview frame would.
        shadowOf((Camera) field(CallManager.getInstance(), "camera")).invokePreviewCallback(frame);
    }

    @Test
    public void aDesktopLoginCodeOpensTheApprovalAndApprovingLogsTheDesktopIn() throws Exception {
        // os is the string "5" here, and the test expects it to reach the approval intent as the
        // int extra OS_TYPE_MAC.
        show(frame("{\"tokenCode\":\"tk-42\",\"mac\":\"00:11:22:33:44:55\",\"os\":\"5\"}"));
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the lambda stores it in the
        // array on the first non-null read.
        waitFor("the approval screen", () -> (next[0] = shadowOf(capture).getNextStartedActivity()) != null);
        assertEquals(ExternalLoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("tk-42", next[0].getStringExtra("tokenCode"));
        assertEquals("00:11:22:33:44:55", next[0].getStringExtra("mac"));
        assertEquals(ExternalLoginActivity.OS_TYPE_MAC, next[0].getIntExtra("os", -1));

        // The approval screen is built from the very intent the scan started.
        final ExternalLoginActivity approval = Robolectric.buildActivity(ExternalLoginActivity.class, next[0]).setup().get();
        approval.findViewById(R.id.btn_login).performClick();
        // The activity finishing marks that the server's answer has been handled.
        waitFor("the answer", approval::isFinishing);
        assertEquals(ExternalLoginActivity.RESULT_CODE_TOKEN_LOGIN, shadowOf(approval).getResultCode());
        assertEquals(approval.getString(R.string.qiju_hint_login_success), ShadowToast.getTextOfLatestToast());
        // The server must record the user logged in during setUp as the approver of this token.
        assertEquals(Long.valueOf(QijuApp.getUserInfo().getUserId()), server.approverOf("tk-42"));
    }

    @Test
    public void aFrameWithoutACodeDecodesNothingAndTheScanGoesOn() throws Exception {
        // The blank frame goes first: if decoding it had ended the scan, no new frame request
        // would come and the next show would time out.
        show(frame(null));
        final Intent[] next = new Intent[1];
        // Here os is a JSON number, unlike the string in the first test.
        show(frame("{\"tokenCode\":\"tk-7\",\"mac\":\"m\",\"os\":4}"));
        waitFor("the approval screen", () -> (next[0] = shadowOf(capture).getNextStartedActivity()) != null);
        assertEquals("tk-7", next[0].getStringExtra("tokenCode"));
    }

    @Test
    public void theServersRefusalShowsTheScreensError() throws Exception {
        Intent intent = new Intent(capture, ExternalLoginActivity.class)
                .putExtra("tokenCode", "tk-9").putExtra("mac", "m").putExtra("os", 4);
        final ExternalLoginActivity approval = Robolectric.buildActivity(ExternalLoginActivity.class, intent).setup().get();
        // The next qrcode/allow request answers 500, so the approve click meets a server failure.
        server.failNext("qrcode/allow", 500);
        approval.findViewById(R.id.btn_login).performClick();
        waitFor("the answer", approval::isFinishing);
        assertEquals(ExternalLoginActivity.RESULT_CODE_CANCEL_TOKEN_LOGIN, shadowOf(approval).getResultCode());
        // Formatting the failure text with an empty argument gives its fixed prefix, which matches
        // the toast whatever detail the activity appended.
        String failure = approval.getString(R.string.qiju_hint_login_failure, "");
        // The toast text is passed as the assertion message, so a mismatch shows what was actually
        // displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(failure));
    }
}
