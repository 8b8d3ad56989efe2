/*
 * Persists download task state as JSON strings in a private SharedPreferences file, with one entry
 * per task URL. saveTask stores what the task serializes, and loadTask feeds the stored string
 * back into the same task object.
 */
package com.iqiyi.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DownloadStore {
    private static volatile DownloadStore instance;

    public static DownloadStore getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadStore.class) {
                if (instance == null) {
                    instance = new DownloadStore(context);
                }
            }
        }
        return instance;
    }

    private final Context context;
    private final SharedPreferences prefs;
    private DownloadStore(Context context) {
        this.context = context.getApplicationContext();
        this.prefs  = this.context.getSharedPreferences("falcon_download",
                Context.MODE_PRIVATE);
    }

    public void saveTask(DownloadTask task) {
        if (task == null || TextUtils.isEmpty(task.getUrl())) {
            return;
        }
        String value = task.saveToJson();
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // tasks sharing a URL overwrite the same entry.
        prefs.edit().putString(task.getUrl(), value).apply();
    }

    public void loadTask(DownloadTask task) {
        if (task == null || TextUtils.isEmpty(task.getUrl())) {
            return;
        }
        // A URL that was never saved yields an empty string, which is still passed to
        // restoreFromJson.
        String value = prefs.getString(task.getUrl(), "");
        task.restoreFromJson(value);
    }
}
