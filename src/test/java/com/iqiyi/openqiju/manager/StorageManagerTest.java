/*
 * Tests StorageManager under Robolectric with QijuApp as the application. Every directory it hands
 * out must exist and be a direct child of a QijuPro folder in the app's external files directory.
 * With the phone-state permission withheld, the device id must still differ when ANDROID_ID
 * differs.
 */
package com.iqiyi.openqiju.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.iqiyi.openqiju.app.QijuApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class StorageManagerTest {

    @Test
    public void theDirectoriesAreCreatedUnderTheAppsStorage() {
        // External storage is marked mounted before anything asks for the directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context c = RuntimeEnvironment.getApplication();
        File root = new File(c.getExternalFilesDir(null), "QijuPro");
        StorageManager sm = StorageManager.getInstance();

        for (String path : new String[] {sm.getSubDir("crash_log"), sm.getDumpPath(), sm.getCameraDir(),
                sm.getImageDir(), sm.getSaveDir()}) {
            File dir = new File(path);
            assertTrue(path, dir.isDirectory());
            // Each path must be an immediate child of root, not nested deeper.
            assertEquals(root, dir.getParentFile());
        }
    }

    @Test
    public void withoutThePhonePermissionTwoDevicesStillGetTwoIds() {
        Context c = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf(c.getSystemService(TelephonyManager.class));
        // Between the two getDeviceId calls only ANDROID_ID changes, so a differing result shows
        // the id follows it while the permission is refused.
        phone.setReadPhoneStatePermission(false);
        try {
            Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            String first = StorageManager.getInstance().getDeviceId();
            Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
            assertNotEquals(first, StorageManager.getInstance().getDeviceId());
        } finally {
            // Restored in finally, so the refused permission does not outlast this test even when
            // the assertion fails.
            phone.setReadPhoneStatePermission(true);
        }
    }
}
