/*
 * Sets up SIP file logging once per process. The first getInstance call records the log level and
 * builds a singleton, whose constructor creates the log directory and points Logger2 at a new
 * timestamped file. Later calls return that same instance and ignore their arguments, so the first
 * caller fixes the user, directory and level.
 */
package com.renvaza.sip.log;

import com.renvaza.core.log.Logger2;
import com.renvaza.core.log.Logger2.LogLevel;
import com.renvaza.sip.storage.StoragePaths;
import com.renvaza.util.VersionInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 模块log
 *
 */

public class SipLogger {

    private static SipLogger instance;

    private static String userId;
    private static String logDirName;
    private static String appId;
    private static LogLevel logLevel = LogLevel.DEBUG;

    private SipLogger(String userId, String logDirName, String appId) {
        this.userId = userId;
        this.logDirName = logDirName;
        this.appId = appId;
        // init Logger2
        Logger2.initLogcat();
        // init file name
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
        String time = sdf.format(new Date());
        String nowDirName = StoragePaths.externalStorageDir
                + File.separator + logDirName + File.separator + "sip_log";
        // For user u1 and app a1, the name is SIP_u1_<14-digit timestamp>.a1.txt inside <external
        // storage>/<logDirName>/sip_log.
        String nowFileName = nowDirName + File.separator + "SIP_" +
                userId + "_" + time + "." + this.appId + ".txt";
        Logger2.debug("Sip", "SipLogger", "initSipLogger fileName = " + nowFileName);
        // init directory
        if (!new File(nowDirName).exists()) {
            // Missing parent directories are created along with the last path segment.
            new File(nowDirName).mkdirs();
        }
        // init file
        Logger2.log(nowFileName, "Sip", logLevel);
        Logger2.info("Sip", "SipLogger", "initSipLogger successful.");
        // dump sdk info
        Logger2.info("Sip", "SipLogger", "Hydra SIP SDK Info : " + VersionInfo.getFullVersion());
    }

    public static SipLogger getInstance(String userId, String logDirName, String appId, LogLevel newLogLevel) {
        if (instance == null) {
            // The level is stored before construction because the constructor reads the static
            // logLevel when it opens the file.
            logLevel = newLogLevel;
            instance = new SipLogger(userId, logDirName, appId);
        }
        return instance;
    }
}
