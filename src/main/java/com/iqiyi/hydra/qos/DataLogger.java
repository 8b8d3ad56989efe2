/*
 * Records per-call QoS samples to a text file under the app's hydra_qos directory on external
 * storage, and uploads saved files later. An instance is opened once. A subclass then fills the
 * shared info holders and calls saveLog for each sample, which appends one comma-separated line,
 * and close flushes the file and releases it. The static uploadQosFiles runs on a background
 * thread: it deletes leftover .gz files, prunes old files, then gzips and POSTs each remaining
 * file, deleting the original only after an HTTP 200.
 */
package com.iqiyi.hydra.qos;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.iqiyi.hydra.utils.NetTypeUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bradarex.apprtc.util.GZipUtils;

public class DataLogger {
    protected String appRootDir;
    /**
     * Retention limit for removeOutdatedFile: a file at a day distance of exactly 7 is kept, and
     * one at 8 is deleted.
     */
    public static final int LOG_FILE_SAVE_DAYS = 7;

    /**
     * Returns at once and does all work on a new thread, in the same directory that open writes
     * to.
     */
    public static void uploadQosFiles(final Context context, final String appRootDir)
    {
        new Thread( new Runnable() {

            @Override
            public void run() {
                String rootDir = Environment.getExternalStorageDirectory().toString() + File.separator + appRootDir + File.separator + "hydra_qos";
                File[] files = getUploadFiles(rootDir);
                // Null means the directory does not exist; an empty array means cleanup left
                // nothing, so the network check is skipped.
                if(files == null || files.length == 0)
                {
                    return;
                }

                int netType = NetTypeUtils.GetNetType(context);
                Log.d(TAG, "net type = " + netType);
                // Files are uploaded only when the reported net type is 1; for any other value
                // they stay on disk, already pruned, for a later call.
                if(netType == 1)
                {
                    for(int i = 0; i < files.length; i++)
                    {
                        File logFile = files[i];
                        handleZipAndUploadFile(logFile);
                    }
                }
            }
        }).start();
    }

    /**
     * Null until open succeeds and again after a successful close; saveLog writes nothing while it
     * is null.
     */
    private DataOutputStream outputStream;
    protected AppInfo appInfo;
    private static final String TAG = "DataLogger";

    //video broadwidth information
    protected VideoBwInfo bwInfo;
    //video need information
    protected VideoSenderInfo videoSenderInfo;
    protected VideoReceiverInfo videoReceiverInfo;
    //audio need information
    protected AudioSenderInfo audioSenderInfo;
    protected AudioReceiverInfo audioReceiverInfo;
    /**
     * Creates empty holders so saveLog can call getString on each before any statistics arrive;
     * the file is opened separately by open.
     */
    public DataLogger(AppInfo appInfo, String appRootDir)
    {
        this.appInfo = appInfo;
        this.appRootDir = appRootDir;
        bwInfo = new VideoBwInfo();
        videoSenderInfo = new VideoSenderInfo();
        videoReceiverInfo = new VideoReceiverInfo();
        audioSenderInfo = new AudioSenderInfo();
        audioReceiverInfo = new AudioReceiverInfo();
    }

    private String getTimeStamp()
    {
        SimpleDateFormat sdfName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
        String timestamp = sdfName.format(new Date());
        return timestamp;
    }

    /**
     * Names the file clientOS_callType_selfUid_timestamp.txt; FileOutputStream truncates an
     * existing file of that name, as with two opens in the same second. Returns false when the
     * file cannot be created.
     */
    public boolean open()
    {
        SimpleDateFormat sdfName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
        String timestamp = sdfName.format(new Date());
        String rootDir = Environment.getExternalStorageDirectory().toString() + File.separator + appRootDir + File.separator + "hydra_qos";
        String fileName = rootDir + File.separator + LoggerInfo.clientOS + "_" + appInfo.callType + "_" + appInfo.selfUid + "_" + timestamp + ".txt";
        boolean result = false;
        if(!new File(rootDir).exists())
        {
            new File(rootDir).mkdirs();
        }

        Log.d(TAG, "logger path = " + fileName);

        File outputFile = new File(fileName);

        try {
            outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }
    public void close()
    {
        if(outputStream != null)
        {
            try {
                // Closing the DataOutputStream flushes its buffer, so buffered lines reach disk
                // only here or when the buffer fills.
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each line holds Version, the five AppInfo values, the sample time, six bandwidth values, the
     * video sender and receiver values, then the audio sender and receiver pairs, ending in a
     * newline and written as UTF-8.
     */
    protected void saveLog() {
        String outputStr = "";
        outputStr += LoggerInfo.Version + ",";
        outputStr += appInfo.getString() + ",";
        outputStr += getTimeStamp() + ",";
        outputStr += bwInfo.getString() + ",";
        outputStr += videoSenderInfo.getString() + ",";
        outputStr += videoReceiverInfo.getString() + ",";
        outputStr += audioSenderInfo.getString() + ",";
        outputStr += audioReceiverInfo.getString();
        outputStr += "\n";

        if(outputStream != null)
        {
            try {
                byte[] outbytes = outputStr.getBytes("UTF-8");
                outputStream.write(outbytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Approximates the calendar-day distance as 365 per year of difference plus the day-of-year
     * difference, in the default time zone; day 360 of one year to day 3 of the next gives 365 +
     * (3 - 360) = 8.
     */
    private static int getDeltaDays(long oldTime, long nowTime)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(oldTime);
        int oldYear = calendar.get(Calendar.YEAR);
        int oldDay = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(nowTime);
        int nowYear = calendar.get(Calendar.YEAR);
        int nowDay = calendar.get(Calendar.DAY_OF_YEAR);

        Log.d("LogUtil", " oldYear = " + oldYear + "  oldDay = " + oldDay);
        Log.d("LogUtil", " newYear = " + nowYear + "  newDay = " + nowDay);

        int deltaDay = (nowYear - oldYear) * 365 + (nowDay - oldDay);
        return  deltaDay;
    }

    /**
     * Sorts the array in place, oldest lastModified first; a null entry counts as -1 and so sorts
     * to the front.
     */
    private static void sortFileAscByDate(File[] files)
    {
        if(files == null || files.length == 0)
        {
            return;
        }

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long lValues = -1, rValues = -1;
                if(lhs != null)
                {
                    lValues = lhs.lastModified();
                }

                if(rhs != null)
                {
                    rValues = rhs.lastModified();
                }

                return (lValues > rValues) ? 1 : ((lValues < rValues) ? -1 : 0);
            }
        });
    }

    private static void removeOutdatedFile(File[] files)
    {
        if(files == null || files.length == 0)
        {
            return;
        }

        sortFileAscByDate(files);

        long nowTime = System.currentTimeMillis();

        for(int i = 0; i < files.length; i++)
        {
            File file = files[i];
            if(file == null || !file.exists() || !file.isFile())
            {
                continue;
            }

            long oldTime = file.lastModified();
            int deltaDay = getDeltaDays(oldTime, nowTime);

            // A negative distance means the file's time is later than now, and such files are
            // deleted too.
            if(deltaDay > LOG_FILE_SAVE_DAYS || deltaDay < 0)
            {
                Log.d("LogUtil", "delete old file = " + file.getName());
                file.delete();
            }
        }
    }

    private static void reMoveGzipFile(File[] files)
    {
        if(files == null || files.length == 0)
        {
            return;
        }

        for(int i = 0; i < files.length; i++)
        {
            File file = files[i];
            if(file == null || !file.exists() || !file.isFile())
            {
                continue;
            }

            if(!file.getName().endsWith(".gz"))
            {
               continue;
            }

            Log.d("LogUtil", "delete zip file = " + file.getName());
            file.delete();

        }
    }

    /**
     * Returns null if the directory is missing; otherwise it relists after each cleanup step,
     * because earlier deletions leave the previous array stale.
     */
    private static File[] getUploadFiles(String rootDir)
    {
        File file = new File(rootDir);
        if(!file.exists())
        {
            return null;
        }
        //clear the left file in last time which are not uploaded successfully.
        File[] tempFiles = file.listFiles();
        reMoveGzipFile(tempFiles);

        //remove the files don't need to upload
        tempFiles = file.listFiles();
        removeOutdatedFile(tempFiles);

        // The filter accepts every name, so the result can include subdirectories;
        // handleZipAndUploadFile skips those.
        File[] files = file.listFiles( new myFilenameFilter());

        return files;
    }

    /**
     * Compression errors are only printed; the caller detects success by looking for the .gz file
     * next to the original.
     */
    private static void gzipFile(File logFile)
    {
        if(logFile == null || !logFile.exists() || !logFile.isFile())
        {
            return;
        }

        try {
            GZipUtils.compress(logFile, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the file with File-Name and Content-Encoding: gzip headers and returns true only for
     * HTTP 200; a null response from a failed request is logged and gives false.
     */
    private static boolean upLoadFileToServer(File logFile)
    {
        Map<String, String> para = new HashMap<>();
        para.put("File-Name", logFile.getName());
        para.put("Content-Encoding", "gzip");
        HttpResponse result = doPostUpload("http://stats.example/upload", logFile, para);
        if(result != null)
        {
            Log.d(TAG, "result = " + result.toString() + " logFIle = " + logFile.getName());
            if(result.getStatusLine().getStatusCode() == 200)
            {
                return true;
            }
        }
        else
        {
            Log.e(TAG, "result = null logFIle = " + logFile.getName());
        }
        return false;
    }

    /**
     * Each parameter entry becomes an HTTP header, not a form field, and the file is the request
     * body with content type "binary". Returns the response, or null on a protocol or I/O error.
     */
    public static HttpResponse doPostUpload(String url, File file, Map<String, String> parameter) {
        HttpPost request = new HttpPost(url);
        DefaultHttpClient client = new DefaultHttpClient();
        FileEntity entity = new FileEntity(file, "binary");
        request.setEntity(entity);

        HttpResponse response;

        Iterator iterator = parameter.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
            request.addHeader(entry.getKey(), entry.getValue());
        }
        try {
            response = client.execute(request);
            int e_code = response.getStatusLine().getStatusCode();
            Log.d(TAG, "e = " + e_code);

            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void handleZipAndUploadFile(File logFile)
    {
        if(logFile == null || !logFile.isFile() || !logFile.exists())
        {
            return;
        }

        Log.d("LogUtil", "add zip file = " + logFile.getName());

        gzipFile(logFile);
        // The compressed copy is expected at the original path plus ".gz"; if it is absent, the
        // original stays for the next run.
        File zipFile = new File(logFile.getPath() + ".gz");
        if(zipFile == null || !zipFile.exists() || !zipFile.isFile())
        {
            return;
        }
        boolean result = upLoadFileToServer(zipFile);
        // The .gz is deleted whatever the result, while the original goes only after a successful
        // upload, so a failed upload is retried on a later run unless pruning removes it first.
        zipFile.delete();
        if(result)
        {
            logFile.delete();
        }
    }

    //this class can also list all the file in directory
    private static class myFilenameFilter implements FilenameFilter
    {

        @Override
        public boolean accept(File dir, String filename) {
            Log.d(TAG, "file name =" + dir.getAbsolutePath() + File.separator + filename);
            // Accepts every name and only logs its full path.
            return true;
        }
    }
}
