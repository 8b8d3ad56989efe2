/*
 * Sets up, at most once, a log4j file logger named Sip that writes DEBUG and above to a
 * timestamped file under external storage, after attaching the logcat appender to the root logger.
 */
package org.bradarex.apprtc.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;

public class SipLogger {
    private static SipLogger instance = null;

    /**
     * Later calls return the first instance and ignore their uid and directory arguments.
     */
    public static SipLogger init(String uid, String logRootdir) {
        if (instance == null) {
            instance = new SipLogger(uid, logRootdir);
        }
        return instance;
    }

    private SipLogger(String uid, String logRootdir) {
        LogUtil.LogD("Sip", "initSipLogger uid = " + uid);
        LogUtil.initLog4jConfigur();
        SimpleDateFormat sdfName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
        String timestamp = sdfName.format(new Date());

        // Files go to external storage/logRootdir/hydra_log/SIP_uid_yyyyMMddHHmmss.txt; the
        // directory is created before configureLog so the appender can open the file.
        String rootDir = Environment.getExternalStorageDirectory().toString()  + File.separator + logRootdir + File.separator + "hydra_log";
        String fileName = rootDir + File.separator + "SIP" + "_" + uid + "_" + timestamp + ".txt";
        LogUtil.LogD("Sip", "initSipLogger fileName = " + fileName);

        if (!(new File(rootDir)).exists()) {
            (new File(rootDir)).mkdirs();
        }

        LogUtil.configureLog(fileName, "Sip", Level.DEBUG);
        LogUtil.LogD("Sip", "initSipLogger successful ...");
    }
}
