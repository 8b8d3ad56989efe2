/*
 * Static logging helpers built on log4j. initLog4jConfigur attaches a logcat appender to the root
 * logger, configureLog attaches a size-rolling file appender to a named logger, and
 * LogD/LogI/LogW/LogE write through those loggers. configureLog records each logger's current file
 * in currentActiveLog, which the upload path reads so files still being written are left alone.
 * uploadLogFile works on a background thread: it clears .gz files and files older than seven days
 * from a directory. It then gzips and POSTs each remaining log, deleting the original only after a
 * 200 reply.
 */
package org.bradarex.apprtc.util;

import android.content.Context;
import android.util.Log;

import com.iqiyi.hydra.utils.NetTypeUtils;

import de.mindpipe.android.logging.log4j.LogCatAppender;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.varia.LevelRangeFilter;
import org.bradarex.apprtc.ExLog4j.ExPatternLayout;

public class LogUtil {
    private static final String TAG = "LogUtil";
    public static final int tryTimes = 5;
    public static final int LOG_TOTAL_SIZE = 10000;

    public static final int LOG_FILE_NUM_DEFULT = 200;
    /**
     * Stores the value as given; unlike the two setters below it accepts zero or negative sizes.
     */
    public static void setLogTotalSize(int size) {
        logTotalSize = size;
    }

    public static void setLogFileNum(int num) {
        // Values of 1 or less are ignored and the previous count is kept.
        if (num > 1) {
            logFileNum = num;
        }
    }

    public static void setLogFileSaveDays(int days) {
        // Same rule as setLogFileNum: only values above 1 replace the current setting.
        if (days > 1) {
            logFileSaveDays = days;
        }
    }

    public static int logFileNum = LogUtil.LOG_FILE_NUM_DEFULT;

    public static final int LOG_FILE_SAVE_DAYS = 7;
    public static int logFileSaveDays = LogUtil.LOG_FILE_SAVE_DAYS;

    /**
     * Maps logger name to the file path its appender currently writes; only the latest path per
     * logger is kept.
     */
    private static Map<String, String> currentActiveLog = new HashMap<String, String>();

    public static int logTotalSize = LogUtil.LOG_TOTAL_SIZE;

    public static void initLog4jConfigur() {

        Logger root = Logger.getRootLogger();
        // ALL lets every event reach the appenders; per-file level filtering is done by the
        // LevelRangeFilter in configureLog.
        root.setLevel(Level.ALL);
        // The name check keeps repeated calls from attaching a second logcat appender, which would
        // print each line twice.
        if(root.getAppender("logcat") == null) {
            LogCatAppender logcatApender = new LogCatAppender();
            logcatApender.setName("logcat");
            root.addAppender(logcatApender);
        }
    }



    /**
     * Default roll size for the three-argument configureLog: 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    protected static long maxFileSize = 10 * 1024 * 1024;

    public static void configureLog(String filepath, String loggername, Level l, long maxSize) {
        // A null path or name does nothing, leaving any existing appender in place.
        if (filepath == null || loggername == null) {
            return;
        }

        Logger log = Logger.getLogger(loggername);
        // With additivity on, events logged here also propagate to the root logger's appenders,
        // such as logcat.
        log.setAdditivity(true);
        // The file appender carries the logger's name, so reconfiguring the same logger closes and
        // removes the old appender rather than writing to two files.
        Appender apd = log.getAppender(loggername);
        if (apd != null) {
            apd.close();
            log.removeAppender(apd);
        }

        log.setLevel(Level.ALL);

        RollingFileAppender appender = new RollingFileAppender();

        LevelRangeFilter lrf = new LevelRangeFilter();
        // Passes levels from l up to FATAL; for l = DEBUG, TRACE events are dropped from the file
        // while DEBUG through FATAL are written.
        lrf.setLevelMax(Level.FATAL);
        lrf.setLevelMin(l);

        appender.addFilter(lrf);
        appender.setName(loggername);
        appender.setAppend(true);
        // Flushing every event means the file on disk holds all lines logged so far.
        appender.setImmediateFlush(true);
        appender.setLayout(new ExPatternLayout("%d{yyyy-MM-dd HH:mm:ss} %T %c %5p - %m%n"));
        appender.setMaximumFileSize(maxSize);
        try {
            // Opens the file in append mode with buffered I/O off, so the 100 buffer size goes
            // unused; a failure is only printed and the appender is still attached below.
            appender.setFile(filepath,true,false, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        log.addAppender(appender);

        // Either branch leaves loggername mapped to filepath; any earlier path is forgotten,
        // making that older file eligible for upload.
        if(currentActiveLog.containsKey(loggername)){
            currentActiveLog.remove(loggername);
            currentActiveLog.put(loggername, filepath);
        }else{
            currentActiveLog.put(loggername, filepath);
        }
    }



    public static void configureLog(String filepath, String loggername, Level l) {
        configureLog(filepath, loggername, l, maxFileSize);
    }


    /**
     * Each writer looks its logger up by name; a name never passed to configureLog has no file
     * appender, so its events reach only the root logger's appenders.
     */
    public static void LogE(String loggername, String info) {
        Logger.getLogger(loggername).error(info);
    }

    public static void LogW(String loggername, String info) {
        Logger.getLogger(loggername).warn(info);
    }
    public static void LogI(String loggername, String info) {
        Logger.getLogger(loggername).info(info);
    }

    public static void LogD(String loggername, String info) {
        Logger.getLogger(loggername).debug(info);
    }

    public static void uploadLogFile(final Context context, final String rootDir) {
        // A new thread does the deletion, compression and blocking HTTP; this method returns at
        // once and reports no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Start to upload Hydra log files");
                File[] files = getUploadFiles(rootDir);

                // Nothing to do when the directory is missing (null) or every file was removed or
                // is still active.
                if (files == null || files.length == 0) {
                    return;
                }

                int netType = NetTypeUtils.GetNetType(context);

                Log.d(TAG, "net type = " + netType);
                // Upload happens only when NetTypeUtils reports 1; for any other value the files
                // stay on disk for a later call.
                if (netType == 1) {
                    // Files are handled one after another on this thread; a failed upload leaves
                    // that log in place for the next pass.
                    for (int i = 0; i < files.length; i++) {
                        File logFileTem = files[i];
                        handleZipAndUploadFile(logFileTem);
                    }
                }

            }
        }).start();
    }


    private static File[] getUploadFiles(String rootDir) {
        File[] files = null;

        File desDir = new File(rootDir);
        if (!desDir.exists()) {
            return files;
        }

        // The directory is listed again after each cleanup step so deleted files are not handed
        // on: first .gz archives go, then logs outside the retention window.
        File[] files3 = desDir.listFiles();
        reMoveGzipFile(files3);
        File[] files2 = desDir.listFiles();
        //for log that is old 7 day or delta day is error, should delete it;
        removeOutdatedFile(files2);

        for (String key : currentActiveLog.keySet()) {
            Log.d(TAG, "key = " + key + " value = " + currentActiveLog.get(key));
        }
        // Skip the log files that are still being written
        files = desDir.listFiles(new myFilenameFilter());

        return files;
    }

    /**
     * Approximates the day difference by counting each year as 365 days plus the change in
     * day-of-year; old on day 364 of a non-leap year and now on day 2 of the next gives 365 + (2 -
     * 364) = 3. Times of day are ignored, so two moments on one date give 0.
     */
    private static int getDeltaDays(long oldTime, long nowTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(oldTime);
        int oldYear = calendar.get(Calendar.YEAR);
        int oldDay  = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(nowTime);
        int nowYear =calendar.get(Calendar.YEAR);
        int newDay  = calendar.get(Calendar.DAY_OF_YEAR);

        Log.d(TAG, " oldYear = " + oldYear + "  oldDay = " + oldDay);
        Log.d(TAG , " newYear = " + nowYear + "  newDay = " + newDay);

        int delta = (nowYear - oldYear) * 365 + (newDay - oldDay);
        return delta;
    }


    /**
     * Oldest modification time first; null entries get -1 and so sort to the front.
     */
    private static void sortFileAscByDate(File[] files) {
        if (null == files || files.length == 0) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file, File newFile) {
                long oldTime = -1;
                long newTime = -1;

                if (null != file) {
                    oldTime = file.lastModified();
                }
                if (null != newFile) {
                    newTime = newFile.lastModified();
                }
                return oldTime > newTime ? 1 : (oldTime < newTime ? -1 : 0);
            }
        });
    }


    private static void removeOutdatedFile(File[] files) {
        if (null == files || files.length == 0) {
            return;
        }
        sortFileAscByDate(files);

        long nowTime = System.currentTimeMillis();

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // Nulls, missing entries and directories are skipped, so only plain files are deleted.
            if (null == f || !f.exists() || !f.isFile()) {
                continue;
            }

            long time = f.lastModified();

            int delta = getDeltaDays(time, nowTime);

            // Compares against the constant LOG_FILE_SAVE_DAYS (7), so a file is kept at 7 days
            // and deleted at 8; a negative delta, a modification time after now, is deleted too.
            if (delta > LOG_FILE_SAVE_DAYS || delta < 0) {
                Log.d(TAG, "delete old file = " + f.getName());
                f.delete();
            }
        }
    }


    private static void reMoveGzipFile(File[] files) {
        if (null == files || files.length == 0) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (null == f || !f.exists() || !f.isFile()) {
                continue;
            }

            // Removing every .gz before listing keeps archives from being gzipped and uploaded
            // again; handleZipAndUploadFile makes a fresh one per log.
            if (f.getName().endsWith(".gz")) {
                Log.d(TAG, "delete zip file = " + f.getName());
                f.delete();
            }
        }
    }

    /**
     * Uploads one file on a new thread, without the network-type check or the active-file filter
     * that uploadLogFile applies.
     */
    public static void upLoadSingalLogFile(final File logFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleZipAndUploadFile(logFile);
            }
        }).start();
    }


    private static void handleZipAndUploadFile(File logFileTem) {
        if (null == logFileTem || !logFileTem.isFile() || !logFileTem.exists()) {
            return;
        }
        Log.d(TAG, "add zip file = " + logFileTem.getName() );

        gzipFile(logFileTem);
        // The archive is expected at the original path plus .gz; if it is not there, nothing is
        // uploaded and the original stays.
        File gzipLog = new File(logFileTem.getPath() + ".gz");

        if (null == gzipLog || !gzipLog.exists() || !gzipLog.isFile()) {
            return;
        }

        boolean state = upLoadFileToServer(gzipLog);
        // The archive is removed whatever the outcome, while the original survives a failed upload
        // for a later retry.
        gzipLog.delete();
        if (state) {
            logFileTem.delete();                  //上传成功，删除原始文件
        }
    }


    private static void gzipFile(File file) {
        if (null == file || !file.exists() || !file.isFile()) {
            return;
        }

        try {
            // Exceptions are printed and swallowed; the caller detects failure by the missing .gz
            // file.
            GZipUtils.compress(file, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean upLoadFileToServer(File file) {
        boolean state = false;
        //upload file to server
        Map<?, ?> paramHeaders = new HashMap<String, String>();
        ((Map<String, String>) paramHeaders).put("File-Name", file.getName());
        ((Map<String, String>) paramHeaders).put("Content-Encoding", "gzip");

        HttpResponse result = LogUtil.doPostUpload("http://logupload.example/hydra", file, (Map<String, String>) paramHeaders);

        if(result != null)
        {
            Log.d(TAG, "result = " + result.toString() + " logFIle = " + file.getName());
            // Only status 200 counts as success; a null response, which doPostUpload returns when
            // the request throws, counts as failure.
            if (result.getStatusLine().getStatusCode() == 200)
            {
                state =true;
            }

        } else {
            Log.e(TAG, "result = null" + " logFIle = " + file.getName());
        }

        return state;
    }

    /**
     * Sends the file's raw bytes as the POST body with content type "binary" and adds each map
     * entry as a header, so parameter must not be null. Returns the response for any status, or
     * null if execute throws.
     */
    public static HttpResponse doPostUpload(String url, File file, Map<String, String> parameter) {
        HttpResponse response = null;
        HttpPost postRequest = new HttpPost(url);
        DefaultHttpClient httpclient = new DefaultHttpClient();

        FileEntity reqEntity=new FileEntity(file,"binary");

        postRequest.setEntity(reqEntity);
        Iterator<Map.Entry<String, String>> iter = parameter.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            postRequest.addHeader(entry.getKey(), entry.getValue());
        }

        try {
            response = httpclient.execute(postRequest);
            int e = response.getStatusLine().getStatusCode();
            Log.d("LogUtil", "e = " + e);

        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        return response;
    }

    private static class myFilenameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            Log.d(TAG,"file name =" + dir.getAbsolutePath() + File.separator + filename);
            // A match against any stored path returns false, excluding that file from the listing.
            return !currentActiveLog.containsValue(dir.getAbsolutePath() + File.separator + filename);
        }

    }

}
