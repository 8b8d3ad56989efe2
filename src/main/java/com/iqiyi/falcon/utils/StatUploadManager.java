/*
 * Collects JSON stat records and uploads them one at a time as gzip-compressed POST requests,
 * keeping a copy of each in SharedPreferences until it is sent. Two HandlerThreads split the work.
 * The file thread saves, deletes and, once at startup, reloads persisted records. The upload
 * thread runs the network calls. The shared `mStats` queue is guarded by the instance monitor.
 * `scheduleUpdate` removes the head record, posts its upload, then calls itself again 50 ms after
 * that upload finishes, so each chain drains the queue. After a successful upload, the persisted
 * copy is removed on the file thread.
 */
package com.iqiyi.falcon.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class StatUploadManager {

    private static final String TAG = "StatUploadManager";

    private static final String PREF_NAME = "falcon_stat_upload";
    /**
     * Base URL comes from the system property `falcon.server` with a fallback, and the endpoint
     * path is appended.
     */
    private static final String STAT_UPLOAD_URL = System.getProperty("falcon.server", "https://stats.example") + "/falcon_webview";

    private static volatile StatUploadManager sInstance;

    /**
     * Double-checked locking on a volatile field. Only the first caller's Context is used, and
     * later arguments are ignored.
     */
    public static StatUploadManager getInstance(Context app) {
        if (sInstance == null) {
            synchronized (StatUploadManager.class) {
                if (sInstance == null) {
                    sInstance = new StatUploadManager(app);
                }
            }
        }
        return sInstance;
    }

    private final Context mApp;

    private Handler mUploadHandler;
    private HandlerThread mUploadThread;

    private Handler mFileHandler;
    private HandlerThread mFileThread;
    private SharedPreferences mDiscPref;

    private StatUploadManager(Context app) {
        // Keeps the application context, so the singleton does not hold on to whatever
        // shorter-lived Context was passed in.
        mApp = app.getApplicationContext();
        mDiscPref = mApp.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mUploadThread = new HandlerThread("falcon-stat-upload");
        mUploadThread.start();
        mUploadHandler = new Handler(mUploadThread.getLooper());

        mFileThread = new HandlerThread("falcon-stat-file");
        mFileThread.start();
        mFileHandler = new Handler(mFileThread.getLooper());
        // The file looper runs tasks in posting order, so this load runs before any save queued
        // later.
        mFileHandler.post(new Runnable() {
            @Override
            public void run() {
                loadFromDiscOnFileThread();
            }
        });
    }

    /**
     * Index 0 is the next record to upload. New records go to the front, while reloaded and
     * retried records go to the back.
     */
    private List<StatRecord> mStats = new ArrayList<>();

    /**
     * Cycles through 0..99 to keep keys distinct when records arrive in the same millisecond.
     */
    private int mCounter = 0;

    public synchronized void queueStatData(String id, JSONObject data) {
        if (id == null) {
            id = "";
        }
        long currentMillis = System.currentTimeMillis();
        int count = mCounter++;
        if (mCounter == 100) {
            mCounter = 0;
        }
        // For example, id "page" at millis 5000 with count 7 gives the key "page_5000_7", and a
        // null id gives "_5000_7".
        id += "_" + currentMillis + "_" + count;

        final StatRecord record = new StatRecord();
        record.key = id;
        record.data = data;

        // Saving is posted to the file looper before any cleanup for this record can be posted
        // there, so a delete never runs before its save.
        mFileHandler.post(new Runnable() {
            @Override
            public void run() {
                saveToDiscOnFileThread(record);
            }
        });
        mStats.add(0, record);
        scheduleUpdate();
    }

    protected void saveToDiscOnFileThread(StatRecord item) {
        // Records without a key or data are not persisted.
        if (item == null || TextUtils.isEmpty(item.key) || item.data == null) {
            return;
        }

        Log.e(TAG, "save record on disc: " + item.key);

        mDiscPref.edit().putString(item.key, item.data.toString()).apply();
    }

    protected void cleanFileOnFileThread(StatRecord item) {
        if (item == null || TextUtils.isEmpty(item.key)) {
            return;
        }

        Log.e(TAG, "clean record on disc: " + item.key);

        mDiscPref.edit().remove(item.key).apply();
    }

    @SuppressWarnings("unchecked")
    protected void loadFromDiscOnFileThread() {
        // Each stored value is parsed back into JSON, and values that fail to parse are skipped
        // silently by the catch below.
        Map<String, Object> records = (Map<String, Object>) mDiscPref.getAll();
        if (records == null || records.isEmpty()) {
            return;
        }
        Set<String> keys = records.keySet();
        for (String key : keys) {
            Object info = records.get(key);
            if (info == null) {
                continue;
            }

            try {
                JSONObject object = new JSONObject(info.toString());
                if (object != null) {
                    StatRecord item = new StatRecord();
                    item.key = key;
                    item.data = object;

                    synchronized (StatUploadManager.this) {
                        Log.e(TAG, "load from disc: " + key);
                        // Reloaded records are appended but not scheduled here. They upload when a
                        // chain started by `queueStatData` reaches them.
                        mStats.add(item);
                    }
                }
            } catch (Throwable e) {}
        }
    }

    /**
     * Runs on the upload thread. After a failed upload, `retries` drops by one and the record is
     * requeued while it stays positive, so a record starting at 3 gets three attempts. A dropped
     * record still remains in preferences and is reloaded at the next start.
     */
    protected void uploadStatOnUploadThread(StatRecord item) {
        Log.e(TAG, "start upload stat: " + item.key);

        if (doUploadStat(item.data)) {
            mFileHandler.post(new Runnable() {
                @Override
                public void run() {
                    cleanFileOnFileThread(item);
                }
            });

            return;
        }

        Log.e(TAG, "upload failed: " + item.key);

        item.retries--;
        if (item.retries > 0) {
            synchronized (StatUploadManager.this) {
                mStats.add(item);
            }
        }
    }

    private boolean doUploadStat(JSONObject data) {
        // A record without data counts as uploaded, so it is dropped and its stored copy removed.
        if (data == null) {
            return true;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(data.toString().getBytes("UTF-8"));
            gos.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] array = baos.toByteArray();

        String result = null;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(STAT_UPLOAD_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlConnection.setRequestProperty("Content-Encoding", "gzip");
            // The declared length is the compressed size, which is exactly what is written below.
            urlConnection.setFixedLengthStreamingMode(array.length);
            OutputStream os = urlConnection.getOutputStream();
            os.write(array);
            os.close();
            is = urlConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "http post error : " + e.getMessage());
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        Log.d(TAG, "result: " + result);
        return true;
    }

    /**
     * Handles one record per call. The delayed re-call keeps draining the queue at about one
     * upload per 50 ms plus upload time, and an empty queue ends the chain.
     */
    private synchronized void scheduleUpdate() {
        if (mStats.isEmpty()) {
            return;
        }
        final StatRecord record = mStats.remove(0);
        if (record != null) {
            mUploadHandler.post(new Runnable() {
                @Override
                public void run() {
                    uploadStatOnUploadThread(record);
                    mUploadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scheduleUpdate();
                        }
                    }, 50);
                }
            });
        }
    }

    private static class StatRecord {
        String key;
        JSONObject data;
        /**
         * Number of upload attempts allowed before the record is dropped from the queue.
         */
        int retries = 3;
    }

}
