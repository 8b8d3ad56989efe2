package com.velreren.qyrecorder.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.velreren.qyrecorder.ConfigLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a captured preview frame as a JPEG file, then reports the path as event 140 (or error 115
 * when the file cannot be written). One snapshot at a time: markBusy before, cleared when done.
 */
public final class ImageSource extends AsyncTask<Bitmap, Void, String> {
    /**
     * Set by markBusy before the task runs, and cleared in onPostExecute on every outcome.
     */
    private static volatile boolean saving = false;
    private final File file;

    public ImageSource(File file) {
        this.file = file;
    }

    public static boolean isSaving() {
        return saving;
    }

    public static void markBusy() {
        saving = true;
    }

    @Override
    protected String doInBackground(Bitmap... bitmaps) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The mkdirs result is not checked; if it fails, opening the file throws and the task
            // reports error 115.
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90. Only the first bitmap passed is used.
            bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("ImageSource", "save snapshot failed: " + e);
            return null;
        } finally {
            // Recycled even when saving fails, so the caller must not draw or reuse the bitmap
            // afterwards.
            bitmaps[0].recycle();
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // Cleared before reporting, so a listener may start the next snapshot from the callback.
        saving = false;
        if (path != null) {
            ConfigLoader.getInstance().isTagEnabled(140, path);
        } else {
            ConfigLoader.getInstance().notifyError(115, 1, "save snapshot failed, need storage permission");
        }
    }
}
