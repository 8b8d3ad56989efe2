/*
 * Writes one CSV line of call quality statistics per writeRecord call into a per-call text file,
 * and separately compresses and uploads those files from a background thread. Subclasses fill the
 * shared section objects and then call writeRecord. open must succeed before records are kept, and
 * close flushes them; no stream open means records are dropped. uploadLogs uses only static
 * helpers: it prunes the log directory, deflates each remaining file, posts it and deletes what
 * was uploaded.
 */
package com.renvaza.stats;

import android.content.Context;
import android.util.Log;

import com.renvaza.common.HttpClient2;
import com.renvaza.common.NetworkUtils;
import com.renvaza.n.ApplicationUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * The DataLogger is used to store the RTC QoS information. This is used for
 * the Peer and Group loggers.
 */
public class DataLogger {
    /**
     * Accepts every entry and only logs its full path, so listLogFiles returns everything left
     * after pruning, directories included.
     */
    private static class LogFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            Log.d("DataLogger", "file name =" + dir.getAbsolutePath() + File.separator + filename);
            return true;
        }
    }

    protected LogHeader header;
    protected String callId;
    protected BandwidthSection videoBandwidthSection;
    protected VideoSenderSection videoSenderSection;
    protected VideoReceiverSection videoReceiverSection;
    protected AudioSenderSection audioSenderSection;
    protected AudioReceiverSection audioReceiverSection;
    /**
     * Written only when videoEnabled is set; nothing in this class fills them.
     */
    protected VideoSenderSection extraSectionA;
    protected VideoReceiverSection extraSectionB;
    /**
     * Null until open succeeds and again after a successful close; writeRecord checks it before
     * writing.
     */
    private DataOutputStream outputStream;

    /**
     * Selects the record layout: when true, writeRecord inserts the two extra sections after the
     * bandwidth section, so the two subclasses produce lines with different column counts.
     */
    protected boolean videoEnabled = false;

    public DataLogger(LogHeader header, String callId) {
        this.header = header;
        this.callId = callId;

        videoBandwidthSection = new BandwidthSection();
        videoSenderSection = new VideoSenderSection();
        videoReceiverSection = new VideoReceiverSection();
        audioSenderSection = new AudioSenderSection();
        audioReceiverSection = new AudioReceiverSection();
        extraSectionA = new VideoSenderSection();
        extraSectionB = new VideoReceiverSection();

        videoEnabled = false;
    }

    /**
     * Counts each year as 365 days and adds the day-of-year difference, ignoring time of day; for
     * example day 360 of one year and day 3 of the next give 365 + (3 - 360) = 8.
     */
    private static int daysBetween(long oldTime, long newTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(oldTime);

        int oldYear = cal.get(Calendar.YEAR);
        int oldDay = cal.get(Calendar.DAY_OF_YEAR);

        cal.setTimeInMillis(newTime);
        int newYear = cal.get(Calendar.YEAR);
        int newDay = cal.get(Calendar.DAY_OF_YEAR);
        Log.d("DataLogger", " oldYear = " + oldYear + "  oldDay = " + oldDay);
        Log.d("DataLogger", " newYear = " + newYear + "  newDay = " + newDay);
        return ((newYear - oldYear) * 365 + (newDay - oldDay));
    }

    /**
     * Returns at once and works on a new thread; with flush false it uploads only on the
     * connection types checked below, while flush true uploads on any network.
     */
    public static void uploadLogs(final Context context, final String callId, final boolean flush) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int type = NetworkUtils.getConnectionType(context);

                if (!flush) {
                    Log.d("DataLogger", "net type = " + type);
                    // 1: Wifi, 3: Ethernet
                    if (1 != type &&
                            3 != type) {
                        Log.w("DataLogger", "Non-Wifi or Non-Ethernet network, skip upload");
                        return;
                    }
                }

                String dirName = ApplicationUtils.storageDir;
                dirName += File.separator + callId;
                dirName += File.separator + "hydra_qos";

                // Null when the directory is missing or cannot be listed, in which case nothing is
                // uploaded.
                File logsToUpload[] = listLogFiles(dirName);

                if (null != logsToUpload) {
                    if (0 != logsToUpload.length) {
                        for (int i = 0; i < logsToUpload.length; ++i) {
                            compressAndUpload(logsToUpload[i]);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sorts in place into ascending modification time, oldest first; a null entry counts as -1 and
     * so comes before any real file.
     */
    private static void sortByModifiedTime(File[] files) {
        if (null != files && 0 != files.length) {
            // Sort by file modification time.
            Arrays.sort(files, new Comparator() {
                public int compareByModified(File o1, File o2) {
                    long modified1 = -1;
                    long modified2 = -1;

                    if (null != o1)
                        modified1 = o1.lastModified();
                    if (null != o2)
                        modified2 = o2.lastModified();

                    if (modified1 > modified2) {
                        return 1;
                    } else if (modified1 < modified2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }

                public int compare(Object o1, Object o2) {
                    return compareByModified((File)o1, (File)o2);
                }
            });
        }
    }

    /**
     * Re-reads the text line by line and deflates it into a sibling with a .gz suffix, so a.txt
     * becomes a.txt.gz. Each line gets a newline whatever its original ending, and bytes use the
     * platform default charset. Exceptions are only printed.
     */
    private static void compressFile(File inputFile) {
        try {
            if (null != inputFile && inputFile.exists() && inputFile.isFile()) {
                FileReader fr = new FileReader(inputFile.getPath());
                BufferedReader br = new BufferedReader(fr);

                String outputName = inputFile.getPath() + ".gz";
                FileOutputStream file = new FileOutputStream(outputName);
                DeflaterOutputStream deflater = new DeflaterOutputStream(file);

                String data;
                while ((data = br.readLine()) != null) {
                    data += "\n";
                    byte[] output = data.getBytes();
                    deflater.write(output, 0, output.length);
                }

                br.close();
                fr.close();
                deflater.close();
                file.flush();
                file.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes regular files whose daysBetween value exceeds 7 or is negative, such as one modified
     * 8 days ago or with a modification time on a later day than now; a file 7 days old is kept.
     */
    private static void deleteOldFiles(File[] files) {
        if (null == files || 0 == files.length)
            return;

        sortByModifiedTime(files);

        final long now = System.currentTimeMillis();

        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            if (null != file && file.exists() && file.isFile()) {
                final int days = daysBetween(file.lastModified(), now);
                if (days > 7 || days < 0) {
                    Log.d("DataLogger", "delete old file = " + file.getName());
                    file.delete();
                }
            }
        }
    }

    /**
     * Prunes in a fixed order: leftover .gz files first, then stale files, listing the directory
     * again after each step so no step sees files already deleted. Returns null if the directory
     * is missing.
     */
    private static File[] listLogFiles(String dirName) {
        File dir = new File(dirName);
        if (!dir.exists())
            return null;

        File[] oldfiles = dir.listFiles();
        deleteZipFiles(oldfiles);

        File[] oldfiles2 = dir.listFiles();
        deleteOldFiles(oldfiles2);

        return dir.listFiles(new LogFileFilter());
    }

    private static void deleteZipFiles(File[] files) {
        if (null == files || 0 == files.length)
            return;

        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            if (null != file && file.exists() && file.isFile()) {
                if (file.getName().endsWith(".gz")) {
                    Log.d("DataLogger", "delete zip file = " + file.getName());
                    file.delete();
                }
            }
        }
    }

    /**
     * Sends the compressed file to a fixed logging endpoint with its name in a File-Name header
     * and a gzip Content-Encoding header, returning what HttpClient2.upload reports.
     */
    private static boolean uploadFile(File inputFile) {
        Map<String, String> headers = new HashMap<>();
        headers.put("File-Name", inputFile.getName());
        headers.put("Content-Encoding", "gzip");

        String server_url = "https://conf.example/callstats-logging/data";
        boolean success = HttpClient2.upload(server_url, inputFile, headers);
        if(success) {
            Log.d("DataLogger", "upload success, logFile = " + inputFile.getName());
        } else {
            Log.w("DataLogger", "upload failed, logFile = " + inputFile.getName());
        }
        return success;
    }

    /**
     * Fourteen-digit local time in the same pattern LogHeader uses for its timestamp.
     */
    private String currentTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE).format(new Date());
    }

    /**
     * The .gz copy is always deleted after the attempt, but the text file only after a successful
     * upload, so a failed one is retried on a later call until deleteOldFiles removes it.
     */
    private static void compressAndUpload(File path) {
        if (null == path || !path.isFile() || !path.exists())
            return;

        Log.d("DataLogger", "add zip file = " + path.getName());

        compressFile(path);

        File logFile = new File(path.getPath() + ".gz");
        if (null != logFile && logFile.exists() && logFile.isFile()) {
            boolean uploaded = uploadFile(logFile);

            logFile.delete();

            if (uploaded) {
                path.delete();
            }
        }
    }

    /**
     * Writes to storageDir/callId/hydra_qos, taking the directory's call id from this logger but
     * the file name parts from the header. mkdir creates only the last level, so if the call
     * directory is missing the stream cannot be opened and false is returned. An existing file of
     * the same name is truncated.
     */
    public boolean open() {
        String path = ApplicationUtils.storageDir + File.separator + callId + File.separator + "hydra_qos";
        String logFile = path + File.separator + "Android_" + header.callId + "_" + header.roomId +
                "_" + header.userId + "_" + header.timestamp + ".txt";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        Log.d("DataLogger", "logger path = " + logFile);
        File f = new File(logFile);
        try {
            outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The field is cleared only if close succeeds; later writeRecord calls then write nothing.
     */
    public void close() {
        if (null != outputStream) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sections keep their last values, so a field not refreshed since the previous record is
     * repeated, and a null audio field is written as the text null by the concatenation in toCsv.
     */
    protected void writeRecord() {
        String record = "";

        //first field is the constant "3".
        record += "3,";

        //qos header section
        record += header.toCsv() + ",";

        //statistics timestamp
        record += currentTimestamp() + ",";

        //bandwidth statistics
        record += videoBandwidthSection.toCsv() + ",";
        if (videoEnabled) {
            record += extraSectionA.toCsv() + ",";
            record += extraSectionB.toCsv() + ",";
        }
        //video sender section
        record += videoSenderSection.toCsv() + ",";

        //video receiver section
        record += videoReceiverSection.toCsv() + ",";

        //audio sender section
        record += audioSenderSection.toCsv() + ",";

        //audio receiver section.
        record += audioReceiverSection.toCsv();

        record += "\n";

        // Write errors are only printed, and the record is lost.
        if (null != outputStream) {
            try {
                byte[] dataToWrite = record.getBytes("UTF-8");
                outputStream.write(dataToWrite);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
}
