/*
 * Runs the blocking settings request on a background thread, then saves its result to preferences
 * on the UI thread.
 */
package com.iqiyi.hydra.video;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public class VideoInfoTask extends AsyncTask<String, Void, Integer> {
    private Context context;
    MediaInfo mediaInfo = null;
    public VideoInfoTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {

        // The execute params are ignored; model and SDK level come from Build.
        mediaInfo = MediaUtils.getMediaInfo(Build.MODEL, Integer.toString(Build.VERSION.SDK_INT));

        return null;
    }

    @Override
    protected void onPostExecute(Integer exitCode) {
        // getMediaInfo never returns null, so this always saves.
        MediaUtils.saveMediaInfo(context, mediaInfo);
    }
}
