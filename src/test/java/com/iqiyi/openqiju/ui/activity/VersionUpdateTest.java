/*
 * Checks the app's self-update flow. Each test publishes version 3.9.0 with an APK body on the
 * shared API server, builds a host screen, runs VersionUpdateChecker.checkForUpdate and taps the
 * positive button of the dialog that appears. upgradeTo then finds the VersionUpdateService start
 * intent the tap produced, runs the service by hand and waits for a broadcast whose action ends in
 * versionupdate.success or versionupdate.fail. The tests read progress broadcasts, the installer
 * intent and the saved file from there. After each test the published version is withdrawn, so
 * later tests see no update.
 */
package com.iqiyi.openqiju.ui.activity;

import static com.iqiyi.openqiju.ui.activity.LoginFlowTest.loggedIn;
import static com.iqiyi.openqiju.ui.activity.LoginFlowTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.VersionUpdateChecker;
import com.iqiyi.openqiju.service.VersionUpdateService;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.api.ApiServer;

/** The app's self-update: version check on the stand-in API server, the update dialog, the APK download and install. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class VersionUpdateTest {

    /**
     * Obtained through ApiServer.shared(), as in StreamActivityTest, so whatever a test publishes
     * must be withdrawn afterwards.
     */
    private static ApiServer server;
    /**
     * The APK body is 70000 bytes, filled with 7 before each publish, so its MD5 is fixed.
     */
    private final byte[] apk = new byte[70000];

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.shared();
    }

    @After
    public void withdraw() throws Exception {
        // A null version and body withdraw the release.
        server.publishVersion(null, false, null, null);
    }

    /** Publishes 3.9.0, lets the home check for it, taps "upgrade now" and runs the download service to its end. */
    private List<Intent> upgradeTo(String md5) throws Exception {
        // Filled again here so the published body matches the digest the caller computed over it.
        Arrays.fill(apk, (byte) 7);
        server.publishVersion("3.9.0", false, apk, md5);
        loggedIn("13707190001");
        Application app = RuntimeEnvironment.getApplication();
        // The download needs mounted external storage and an active network; Wi-Fi avoids the
        // extra mobile-data prompt exercised in the second test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // FeedbackActivity serves as the host the update dialog shows over.
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

        VersionUpdateChecker.checkForUpdate(screen, true);
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn_positive).performClick();

        Intent start = startedUpdateService(app);
        // Robolectric does not run started services itself, so the service is created and handed
        // the start intent with start id 1.
        Robolectric.buildService(VersionUpdateService.class, start).create().startCommand(0, 1);
        // The regex accepts any action prefix that ends in versionupdate.success or
        // versionupdate.fail.
        waitFor("download end", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().matches(".*versionupdate\\.(success|fail)")));
        return shadowOf(app).getBroadcastIntents();
    }

    /** The next VersionUpdateService start among the services the app started. */
    private static Intent startedUpdateService(Application app) {
        Intent start;
        // Skips other services the app started; once none is left, getNextStartedService yields
        // null and the loop throws instead of spinning.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(VersionUpdateService.class.getName()));
        return start;
    }

    @Test
    public void aNewerVersionIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        Arrays.fill(apk, (byte) 7);
        // %032x pads the digest to 32 lowercase hex digits, so a leading zero byte is kept,
        // matching the server's form.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        List<Intent> sent = upgradeTo(md5);

        // reduce keeps the last progress broadcast, which must report all 70000 bytes as both
        // downloaded and total.
        Intent last = sent.stream().filter(i -> i.getAction().endsWith(".progress")).reduce((a, b) -> b).get();
        assertEquals(apk.length, last.getLongExtra("downloadedByte", 0));
        assertEquals(apk.length, last.getLongExtra("totalSize", 0));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer as a content URI of the app's file provider, not as a
        // file path.
        assertEquals("com.iqiyi.openqiju.fileProvider", install.getData().getAuthority());
        // Filling DOWNLOAD_APK_PATTERN with the version gives the saved file's path; its name must
        // be the URI's last segment and its bytes the published body.
        File downloaded = new File(String.format(VersionUpdateService.DOWNLOAD_APK_PATTERN, "3.9.0"));
        assertEquals(downloaded.getName(), install.getData().getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void anOptionalUpdateStartedOnMobileDataStaysOptional() throws Exception {
        // No digest is published here, and the download service is never run.
        server.publishVersion("3.9.0", false, apk, null);
        loggedIn("13707190002");
        Application app = RuntimeEnvironment.getApplication();
        // On a mobile network, the first tap opens a second confirmation dialog instead of
        // starting the download.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

        VersionUpdateChecker.checkForUpdate(screen, true);
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog optional = ShadowDialog.getLatestDialog();
        optional.findViewById(R.id.dialog_confirm_btn_positive).performClick();
        waitFor("mobile data dialog", () -> ShadowDialog.getLatestDialog() != optional);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn_positive).performClick();

        // The default of true in getBooleanExtra makes a missing extra fail the check, so
        // forceUpdate must be present and false.
        assertFalse(startedUpdateService(app).getBooleanExtra("forceUpdate", true));
    }

    @Test
    public void anApkWhoseMd5DiffersIsNotInstalled() throws Exception {
        // A digest that differs from the body's MD5 must end in a fail broadcast.
        List<Intent> sent = upgradeTo("0123456789abcdef0123456789abcdef");

        assertNotNull(sent.stream().filter(i -> i.getAction().endsWith(".fail")).findFirst().orElse(null));
        // No installer is started, and the mismatched file is deleted.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(new File(String.format(VersionUpdateService.DOWNLOAD_APK_PATTERN, "3.9.0")).exists());
    }
}
