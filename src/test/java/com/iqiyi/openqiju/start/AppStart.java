/*
 * Runs the app's launch path without a device. startServers brings up every local server once for
 * the class and publishes their addresses as system properties. start then resolves the launcher
 * activity and walks at most five screens. Each screen is built through its lifecycle, and the
 * main looper is advanced in 100 ms steps until the activity starts another with an explicit
 * component, or a hundred rounds pass. The decor view is then drawn into a bitmap and saved as a
 * PNG; NATIVE graphics mode lets drawing produce real pixels.
 */
package com.iqiyi.openqiju.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.peldenor.sipjni.SipRelayServer;
import com.renvaza.common.ServerOverride;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.api.ApiServer;
import stubs.conference.ConferenceServer;
import stubs.crash.CrashServer;
import stubs.falcon.FalconServer;
import stubs.passport.PassportServer;
import stubs.upload.UploadServer;

/**
 * The start command (README): launches the app as Android does, under Robolectric with the real
 * QijuApp and the stand-in servers on 127.0.0.1. It resolves the MAIN/LAUNCHER activity through
 * the package manager, creates it, follows each screen the app opens by itself, and writes a PNG
 * of each screen reached to target/screens, printing the activity names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Every stand-in server, each setting of the README's table pointed at it, the SIP relay joined to the API server. */
    @BeforeClass
    public static void startServers() throws Exception {
        // The relay comes first so the API server can be joined to it and its address published.
        SipRelayServer relay = new SipRelayServer();
        ApiServer.shared().joinRelay(relay);
        System.setProperty(ServerOverride.PROPERTY, relay.address());
        System.setProperty("passport.server", new PassportServer().url());
        System.setProperty("conference.server", new ConferenceServer().url());
        System.setProperty("qiju.upload.host", new UploadServer().host());
        System.setProperty("falcon.server", new FalconServer().url());
        System.setProperty("qiju.crash.url", new CrashServer().url());
    }

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // Restricted to the app's own package, so only its launcher activities match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first match is used. setClassName turns the implicit MAIN intent into an explicit
        // one, which the loop needs to find the class to build.
        Intent next = main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        // At most five screens. The walk stops early when a screen starts nothing.
        for (int screen = 1; next != null && screen <= 5; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Robolectric's setup drives create, start, postCreate, resume and visible before the
            // screen is inspected.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            Activity activity = controller.get();
            // Cleared so that the inner loop only ends on a start made by this screen.
            next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                // Advances the looper clock by 100 ms so delayed posts fire. With up to 100
                // rounds, each screen gets ten seconds of looper time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
                next = shadowOf(activity).getNextStartedActivity();
                // Started intents without a component are skipped, since they name no class to
                // build next.
                while (next != null && next.getComponent() == null) {
                    next = shadowOf(activity).getNextStartedActivity();
                }
            }
            String name = type.getSimpleName();
            System.out.println("screen " + screen + ": " + type.getName());
            View decor = activity.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so this needs the decor to have been
            // laid out.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The screen number leads the file name, so for example 1-X.png sorts before 2-Y.png,
            // following the visiting order.
            try (OutputStream out = new FileOutputStream(new File(dir, screen + "-" + name + ".png"))) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
