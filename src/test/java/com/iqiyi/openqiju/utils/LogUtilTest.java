/*
 * Checks that LogUtil writes through Logger2 into files under the storage manager's log directory.
 * The first test expects exactly one file named qiju_0_ followed by 14 digits and .txt, opened at
 * app start, to hold an INFO line in the form LEVEL - [tag]message. The second points Logger2 at
 * its own file with an INFO threshold and checks that debug lines are dropped while info, warn and
 * error lines each appear under their level name.
 */
package com.iqiyi.openqiju.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.StorageManager;
import com.renvaza.core.log.Logger2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class LogUtilTest {

    @Test
    public void theAppStartOpensTheLogFileThatLogUtilWritesTo() throws Exception {
        LogUtil.logInfo("Start", "written at start");

        File[] files = new File(StorageManager.getInstance().getSubDir("log")).listFiles(
                (dir, name) -> name.matches("qiju_0_\\d{14}\\.txt"));
        assertEquals(1, files.length);
        String text = read(files[0]);
        assertTrue(text, text.contains("INFO - [Start]written at start"));
    }

    @Test
    public void eachLevelIsWrittenUnderItsOwnNameAndTheLevelFilterHolds() throws Exception {
        File file = new File(StorageManager.getInstance().getSubDir("log"), "filtered.txt");
        // Redirects logging to filtered.txt with INFO as the lowest level written, so the calls
        // below land in that file.
        Logger2.log(file.getPath(), "QijuPro", Logger2.LogLevel.INFO);

        LogUtil.logDebug("T", "debug line");
        LogUtil.logInfo("T", "info line");
        LogUtil.logWarn("T", "warn line");
        LogUtil.e("T", "error line");

        String text = read(file);
        assertFalse(text, text.contains("debug line"));
        assertTrue(text, text.contains("INFO - [T]info line"));
        assertTrue(text, text.contains("WARN - [T]warn line"));
        assertTrue(text, text.contains("ERROR - [T]error line"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
