/*
 * Runs fetchMediaInfo off the main thread for this device's model and SDK level. Then, on the main
 * thread, it saves the result and applies it unless any of four ServiceLocator objects is set.
 */
package com.renvaza.media;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renvaza.api.ServiceLocator;

public class VideoInfoTask extends AsyncTask<String, Integer, Integer> {
    private Context context;
    private MediaInfo info = null;

    public VideoInfoTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Only Build values are used; the arguments passed to execute() are ignored.
        info = MediaUtils.fetchMediaInfo(Build.MODEL, Integer.toString(Build.VERSION.SDK_INT));

        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Saving happens before the check, so even when applying is skipped here, the next
        // applySettings call picks up these values.
        MediaUtils.saveMediaInfo(context, info);

        if (ServiceLocator.getInstance().getEngine() != null ||
                ServiceLocator.getInstance().getStore() != null ||
                ServiceLocator.getInstance().getManager() != null ||
                ServiceLocator.getInstance().getFactory() != null) {
            Log.w("VideoInfoTask","Stop setHardwareCapabilities, in call now.");
            return;
        }

        MediaUtils.applySettings(context);
    }
}
