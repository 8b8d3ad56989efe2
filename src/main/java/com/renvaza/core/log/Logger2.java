/*
 * Routes tagged log messages either to a log4j logger that writes a size-capped rolling file or,
 * for tags never set up that way, to Android's Log, and later uploads the log files of a
 * directory. log registers a tag: configureAppender attaches a RollingFileAppender, records the
 * tag in namedLoggers so logDebug and its siblings pick log4j, and records the file path in
 * loggerPaths. Uploads run on a new thread. They purge .gz leftovers and stale files, skip files
 * an appender still writes, then gzip, send and clean up each remaining file. The static
 * collections are shared by all of these calls.
 */
package com.renvaza.core.log;

import android.content.Context;
import android.util.Log;

import com.renvaza.common.HttpClient2;
import com.renvaza.common.NetworkUtils;
import com.renvaza.common.ServerOverride;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.varia.LevelRangeFilter;

import de.mindpipe.android.logging.log4j.LogCatAppender;

public class Logger2 {
    /**
     * Size in bytes at which a log file rolls over: 10 * 1024 * 1024 = 10485760.
     */
    protected static long maxFileSize = 10 * 1024 * 1024;
    private static int maxFileCount = 200;
    /**
     * Files whose modification day lies more than this many calendar days before today are deleted
     * before an upload.
     */
    private static int maxAgeDays = 7;
    private static int maxLines = 10 * 1000;
    /**
     * Maps a logger name to the file path its appender writes; configureAppender stores the path
     * it passes to setFile, and ActiveLogFilter compares against these values.
     */
    private static Map<String, String> loggerPaths = new HashMap<String, String>();
    /**
     * Holds the names set up through configureAppender; logDebug, logInfo, logWarn and logError
     * use log4j only for tags in this set.
     */
    private static HashSet<String> namedLoggers = new HashSet<String>();

    public enum LogLevel {
        ALL,
        DEBUG,
        INFO,
        WARN,
        ERROR,
    };

    public static Level toLevel(LogLevel logLevel) {
        switch (logLevel) {
            case ALL:
                return Level.ALL;
            case DEBUG:
                return Level.DEBUG;
            case INFO:
                return Level.INFO;
            case WARN:
                return Level.WARN;
            case ERROR:
                return Level.ERROR;
        }

        // Not reached for any of the five constants, since each has its own case; DEBUG is the
        // fallback.
        return Level.DEBUG;
    }

    public static void initLogcat() {
        // The root logger is set to ALL and gets one appender named logcat; the name check keeps
        // repeated calls from adding a second copy.
        Logger logger = Logger.getRootLogger();
        logger.setLevel(Level.ALL);
        if (logger.getAppender("logcat") == null) {
            LogCatAppender appender = new LogCatAppender();
            appender.setName("logcat");
            logger.addAppender(appender);
        }
    }

    public static void log(String dir, String priority, LogLevel level) {
        Level priorityLevel = toLevel(level);
        // priority serves as both the logger name and the appender name, and dir as the log file
        // path later passed to setFile.
        configureAppender(dir, priority, priorityLevel, maxFileSize);
    }

    public static void uploadOnWifi(final Context context, final String dir, final boolean delete) {
        new Thread(new Runnable() {
            public void run() {
                // The network check and the upload both run on the new thread, so the caller is
                // not blocked.
                int type = NetworkUtils.getConnectionType(context);
                // 仅在WiFi(1)或以太网(3)下上传
                if (type != 1 && type != 3) {
                    Log.w("LogUtil", "Non-Wifi or Non-Ethernet network, skip upload");
                    return;
                }
                uploadLogs(dir, delete);
            }
        }).start();
    }

    public static void uploadAsync(final String dir, final boolean delete) {
        new Thread(new Runnable() {
            public void run() {
                uploadLogs(dir, delete);
            }
        }).start();
    }

    public static void debug(String tag, String methodTag, String content) {
        String log = "[" + methodTag + "] " + content;
        logDebug(tag, log);
    }

    public static void info(String tag, String methodTag, String content) {
        String log = "[" + methodTag + "] " + content;
        logInfo(tag, log);
    }

    public static void warn(String tag, String methodTag, String content) {
        String log = "[" + methodTag + "] " + content;
        logWarn(tag, log);
    }

    public static void error(String tag, String methodTag, String content) {
        String log = "[" + methodTag + "] " + content;
        logError(tag, log);
    }

    /**
     * Counts calendar days from the year and day-of-year of each time, taking 365 days per year;
     * for example, day 360 of one year to day 5 of the next gives 5 - 360 + 365 = 10.
     */
    private static int daysBetween(long file_t, long now_t) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(file_t);
        int file_yearday = cal.get(Calendar.DAY_OF_YEAR);
        int file_year = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(now_t);
        int now_yearday = cal.get(Calendar.DAY_OF_YEAR);
        int now_year = cal.get(Calendar.YEAR);
        return now_yearday - file_yearday + 365 * (now_year - file_year);
    }

    private static File[] listLogFiles(String logDir) {
        File dir = new File(logDir);
        if (!dir.exists())
            return null;
        // Leftover .gz files are removed first, then old files; the directory is listed again for
        // each step, so files already deleted are not revisited.
        deleteZipFiles(dir.listFiles());
        deleteOldFiles(dir.listFiles());

        Set<String> keys = loggerPaths.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Log.d("LogUtil", "key = " + key + " value = " + loggerPaths.get(key));
        }
        // Returns only files that no configured appender is writing to, so uploads skip the active
        // log files.
        return dir.listFiles(new ActiveLogFilter());
    }

    private static void deleteZipFiles(File[] files) {
        if (files == null || files.length == 0)
            return;
        File file = null;
        for (int i = 0; i < files.length; ++i) {
            file = files[i];
            if (file == null || !file.exists() || !file.isFile())
                continue;
            if (file.getName().endsWith(".gz")) {
                Log.d("LogUtil", "delete zip file = " + file.getName());
                file.delete();
            }
        }
    }

    private static void deleteOldFiles(File[] files) {
        if (files == null || files.length == 0)
            return;
        // 按时间排序
        sortByModified(files);
        long currentMills = System.currentTimeMillis();
        int diffDay = 0;
        File file = null;
        for (int i = 0; i < files.length; ++i) {
            file = files[i];
            if (file == null || !file.exists() || !file.isFile())
                continue;
            diffDay = daysBetween(file.lastModified(), currentMills);
            // A negative difference means the modification time lies after now, and such files are
            // deleted as well; with maxAgeDays 7, a file modified 8 days ago goes and one modified
            // 7 days ago stays.
            if (diffDay > maxAgeDays || diffDay < 0) {
                Log.d("LogUtil", "delete old file = " + file.getName());
                file.delete();
            }
        }
    }

    private static class ActiveLogFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            Log.d("LogUtil", "file name =" + dir.getAbsolutePath() + File.separator + filename);
            // A file is kept out only when its absolute path string equals a stored path exactly.
            return !loggerPaths.containsValue(dir.getAbsolutePath() + File.separator + filename);
        }

    }

    private static void sortByModified(File[] files) {
        if (files == null || files.length == 0)
            return;
        try {
            // Sorts oldest first by lastModified; a null entry counts as -1 and so sorts first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    long lhsModified = lhs != null ? lhs.lastModified() : -1;
                    long rhsModified = rhs != null ? rhs.lastModified() : -1;
                    if (lhsModified > rhsModified) {
                        return 1;
                    } else if (lhsModified < rhsModified) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void compressFile(File file) {
        if (file == null || !file.exists() || !file.isFile())
            return;

        try {
            // false keeps the original, because uploadFile decides after the upload whether to
            // delete it; failures are only printed.
            GzipUtil.compress(file, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean uploadToServer(File file) {
        Map<String, String> params = new HashMap<String, String>();
        // The file name and the gzip encoding are sent as params, and the target address goes
        // through ServerOverride.url before use.
        params.put("File-Name", file.getName());
        params.put("Content-Encoding", "gzip");
        if (HttpClient2.upload(ServerOverride.url("http://logs.example/hydra"), file, params)) {
            Log.d("LogUtil", "upload success, logFile = " + file.getName());
            return true;
        } else {
            Log.w("LogUtil", "upload failed, logFile = " + file.getName());
            return false;
        }
    }

    private static void uploadFile(File file, boolean delete) {
        if (file == null || !file.isFile() || !file.exists())
            return;

        Log.d("LogUtil", "add zip file = " + file.getName());
        
        // 文件压缩
        compressFile(file);
        // compressFile reports no errors, so the presence of the .gz file is what shows whether
        // compression worked.
        File zipFile = new File(file.getPath() + ".gz");
        if (zipFile == null || !zipFile.exists() || !zipFile.isFile())
            return;

        // 上传到服务器
        boolean ret = uploadToServer(zipFile);

        // 删除zip文件
        zipFile.delete();
        // The .gz copy is deleted above whatever the upload result; the original goes only when
        // the upload succeeded and delete is true, so a failed upload leaves it for the next run.
        if (ret && delete)
            file.delete();
    }

    private static void uploadLogs(String logDir, boolean delete) {
        Log.d("LogUtil", "Start to upload Hydra log files");
        File[] files = listLogFiles(logDir);
        // listLogFiles returns null when the directory does not exist; either null or an empty
        // listing ends the upload.
        if (files == null || files.length == 0)
            return;

        // Files are uploaded one at a time on the calling thread, in listing order.
        for (int i = 0; i < files.length; ++i) {
            uploadFile(files[i], delete);
        }
    }

    private static void configureAppender(String logDir, String logFileName, Level level, long maxFileSize) {
        if (logDir == null || logFileName == null)
            return;
        
        // The tag is registered before the appender exists, so log calls with it go through log4j
        // even if setFile fails below.
        namedLoggers.add(logFileName);
        Logger logger = Logger.getLogger(logFileName);
        // Additivity passes each event on to the root logger's appenders as well, such as the
        // logcat one from initLogcat.
        logger.setAdditivity(true);
        // An appender left from an earlier call with the same name is closed and removed, so
        // running log again for a tag switches its file and level rather than writing twice.
        Appender oldAppender = logger.getAppender(logFileName);
        if (oldAppender != null) {
            oldAppender.close();
            logger.removeAppender(oldAppender);
        }

        logger.setLevel(level);

        RollingFileAppender appender = new RollingFileAppender();
        LevelRangeFilter filter = new LevelRangeFilter();
        // The range spans every level, so which events get written depends on the level set on the
        // logger above.
        filter.setLevelMax(Level.FATAL);
        filter.setLevelMin(Level.ALL);
        appender.addFilter(filter);
        appender.setName(logFileName);
        appender.setAppend(true);
        appender.setImmediateFlush(true);
        // %T is handled by ThreadIdPatternParser through TimestampLayout and prints the thread id.
        TimestampLayout layout = new TimestampLayout("%d{yyyy-MM-dd HH:mm:ss} %T %c %5p - %m%n");
        appender.setLayout(layout);
        appender.setMaximumFileSize(maxFileSize);
        try {
            // The arguments are append, no buffered IO and a buffer size of 100, and logDir here
            // is the file itself; if opening fails, the exception is only printed and the appender
            // is still added.
            appender.setFile(logDir, true, false, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.addAppender(appender);

        if (loggerPaths.containsKey(logFileName))
            loggerPaths.remove(logFileName);
        // The map keeps one path per logger name, and the newest call wins.
        loggerPaths.put(logFileName, logDir);
    }

    public static void logDebug(String tag, String content) {
        // Tags without a configured appender go to Android's Log under the same tag; the other
        // three level methods follow the same rule.
        if (namedLoggers.contains(tag)) {
            Logger.getLogger(tag).debug(content);
        } else {
            Log.d(tag, content);
        }
    }

    public static void logInfo(String tag, String content) {
        if (namedLoggers.contains(tag)) {
            Logger.getLogger(tag).info(content);
        } else {
            Log.i(tag, content);
        }
    }

    public static void logWarn(String tag, String content) {
        if (namedLoggers.contains(tag)) {
            Logger.getLogger(tag).warn(content);
        } else {
            Log.w(tag, content);
        }
    }

    public static void logError(String tag, String content) {
        if (namedLoggers.contains(tag)) {
            Logger.getLogger(tag).error(content);
        } else {
            Log.e(tag, content);
        }
    }

}
