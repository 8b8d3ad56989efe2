package com.iqiyi.openqiju.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.iqiyi.openqiju.app.QijuApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class StorageManagerTest {

    @Test
    public void theDirectoriesAreCreatedUnderTheAppsStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context c = RuntimeEnvironment.getApplication();
        File root = new File(c.getExternalFilesDir(null), "QijuPro");
        StorageManager sm = StorageManager.getInstance();

        for (String path : new String[] {sm.getSubDir("crash_log"), sm.getDumpPath(), sm.getCameraDir(),
                sm.getImageDir(), sm.getSaveDir()}) {
            File dir = new File(path);
            assertTrue(path, dir.isDirectory());
            assertEquals(root, dir.getParentFile());
        }
    }
}
