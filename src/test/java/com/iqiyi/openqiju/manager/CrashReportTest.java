/*
 * Drives one crash end to end within a Robolectric run. A local CrashServer collects uploads, and
 * ACRA is reset and initialised again for each test's application. An uncaught exception on a
 * worker thread leads ACRA to ask for its SenderService, which the test then runs by hand. The
 * test waits for a file in the crash_log directory, uploads it and checks the posted fields. Each
 * wait polls while idling the main looper, so work posted there can run during the wait.
 */
package com.iqiyi.openqiju.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.crash.CrashServer;

/** A crash goes through ACRA, CrashReportSenderFactory and the forwarder to a crash file, which the uploader posts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class CrashReportTest {

    private final CrashServer server = newServer();

    private static CrashServer newServer() {
        try {
            CrashServer server = new CrashServer();
            // The upload checked later in server.reports has to reach this url, which is given
            // through this system property.
            System.setProperty("qiju.crash.url", server.url());
            return server;
        } catch (Exception e) {
            // Rethrown unchecked, because a helper called from a field initialiser cannot pass a
            // checked exception up.
            throw new IllegalStateException(e);
        }
    }

    /** ACRA keeps its first init for the whole JVM (later inits do nothing); a process starts with none. */
    @Before
    public void acraOfThisApp() throws Exception {
        // Both static fields are cleared by reflection so that the ACRA.init below takes effect
        // for this test's application instead of being ignored.
        for (String name : new String[] {"mApplication", "errorReporterSingleton"}) {
            Field first = ACRA.class.getDeclaredField(name);
            first.setAccessible(true);
            first.set(null, null);
        }
        ACRA.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.close();
    }

    private static void waitFor(String what, BooleanSupplier done) throws Exception {
        // Ten-second limit. Each round idles the main looper so posted work runs, then sleeps 20
        // ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void anUncaughtExceptionReachesTheCrashServerWithTheListedFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.saveUserId(app, 4711L);
        // Thrown on a new thread with no handler of its own, so it reaches the default
        // uncaught-exception handler.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("meeting list broke");
        });
        crashing.start();
        // Bounded at 20 s. The thread ends once its uncaught-exception handling returns.
        crashing.join(20000);

        // Robolectric only records started services. The test checks that the started service is
        // SenderService, then builds and starts it itself.
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(SenderService.class.getName(), send.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(send, 0));   // declared, so Android starts it
        Robolectric.buildService(SenderService.class, send).create().startCommand(0, 1);
        File crashDir = new File(StorageManager.getInstance().getSubDir("crash_log"));
        waitFor("crash file", () -> crashDir.list().length > 0);
        CrashReportUploader.uploadCrashFiles(crashDir.getPath(), false);
        waitFor("upload answered, file deleted", () -> crashDir.list().length == 0);

        // Only one crash was raised, so the first report is the one checked.
        Map<String, String> report = server.reports.get(0);
        assertEquals("3.8.2", report.get("_version"));
        // The id saved as a long before the crash arrives as the string "4711" among the form
        // fields.
        assertEquals("4711", report.get("_uploadUserId"));
        String file = report.get("upload_file_android_java");
        // USER_COMMENT stays empty: the TOAST mode asks the user for none
        for (String field : new String[] {"ANDROID_VERSION", "APP_VERSION_NAME", "BRAND", "PHONE_MODEL",
                "STACK_TRACE", "USER_CRASH_DATE"}) {
            // Each listed field name must be followed by a colon and a newline in the uploaded
            // text.
            assertTrue(field, file.contains(field + ":\n"));
        }
        assertTrue(file.contains("IllegalStateException: meeting list broke"));
    }
}
