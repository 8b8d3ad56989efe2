/*
 * Makes sure that the model files listed in a release description exist in the library directory
 * with matching checksums, downloading any that are missing. loadModels parses the description,
 * and prepareModels checks local files and either reports success at once or starts
 * downloadModels. downloadModels issues one asynchronous HTTP request per missing file; each
 * download streams to disk, reports percentage progress, then verifies the checksum. A counter
 * reports overall success once every started download succeeds, and only the first failure reports
 * an error; both are reset at the start of each downloadModels call.
 */
package com.model.download;

import android.content.Context;
import android.text.TextUtils;

import com.model.api.ClassifierListener;
import com.model.data.ModelInfo;
import com.melvarex.util.LibraryDirs;
import com.melvarex.util.Logger2;
import com.melvarex.util.NetworkTypes;
import com.melvarex.util.ReleaseParser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ModelManager {
    /**
     * Set by the first failed download, so that later failures in the same batch do not report
     * again.
     */
    private boolean downloadFailed = false;
    /**
     * Successful downloads in the current batch; incremented under the instance lock because
     * callbacks can run on several HTTP threads.
     */
    private int completedCount = 0;
    private final int stateOne = 1;
    private final int stateTwo = 2;
    private final int stateThree = 3;

    /**
     * Writes the response body straight into the target file, then verifies the whole file against
     * the checksum.
     */
    private void downloadFile(final Context context, String url, final String fileName, final String checksum, final DownloadCallback callback) {
        final File file = new File(LibraryDirs.getLibsDir(context), fileName);
        new OkHttpClient().newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors report failure with the target file, which may not exist yet.
                callback.onFailure(file);
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] buf = new byte[2048];
                InputStream is = response.body().byteStream();
                FileOutputStream fos = null;
                try {
                    long totalLength = response.body().contentLength();
                    is = response.body().byteStream();
                    fos = new FileOutputStream(file);
                    long downloadedLength = 0;
                    int lastProgress = 0;
                    while (true) {
                        int ch = is.read(buf);
                        if (ch == -1) {
                            break;
                        }
                        fos.write(buf, 0, ch);
                        downloadedLength += (long) ch;
                        // report only when the whole percentage grows
                        if ((100 * downloadedLength) / totalLength > ((long) lastProgress)) {
                            lastProgress = (int) ((100 * downloadedLength) / totalLength);
                            callback.onProgress(fileName, lastProgress);
                        }
                    }
                    fos.flush();
                } catch (IOException e3) {
                    e3.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                // This check runs even after an IOException, so an incomplete file fails the
                // checksum and goes to onFailure.
                if (LibraryDirs.isHashMatching(file, checksum)) {
                    callback.onSuccess(file);
                } else {
                    callback.onFailure(file);
                }
            }
        });
    }

    /**
     * Success is reported without any network use when every named file already matches its
     * checksum.
     */
    private void prepareModels(Context context, List<ModelInfo> modelList, ClassifierListener listener) {
        boolean filesReady = areLocalFilesValid(context, modelList);
        Logger2.info("ModelManager", "Local model files ready: " + filesReady);
        if (filesReady) {
            Logger2.info("ModelManager", "onModelFilesReady");
            if (listener != null) {
                listener.onSuccess(modelList);
                return;
            }
            return;
        }
        Logger2.info("ModelManager", "start downloading model");
        downloadModels(context, modelList, listener);
    }

    /**
     * Entries with an empty file name are ignored. A file whose hash differs is deleted here, so
     * downloadModels treats it as missing and fetches it again.
     */
    private boolean areLocalFilesValid(Context context, List<ModelInfo> modelList) {
        boolean isValid = true;
        for (ModelInfo model : modelList) {
            if (!TextUtils.isEmpty(model.getFileName())) {
                String filePath = LibraryDirs.getLibsDir(context).getAbsolutePath() + File.separator + model.getFileName();
                File modelFile = new File(filePath);
                if (modelFile.exists()) {
                    if (LibraryDirs.isHashMatching(modelFile, model.getChecksum())) {
                        continue;
                    } else {
                        modelFile.delete(); // Deletion on failure; Download again
                    }
                }
                isValid = false;
            }
        }
        Logger2.info("ModelManager", "checkLocalFileIntegrity: " + isValid);
        return isValid;
    }

    private void downloadModels(Context context, final List<ModelInfo> modelList, final ClassifierListener listener) {
        // Stops with error 400 when there is no network or no parsed model list.
        if (NetworkTypes.getNetworkType(context) == NetworkTypes.NONE || modelList == null) {
            Logger2.warn("ModelManager", "Network unreachable. Download model file failure");
            if (listener != null) {
                listener.onError(400, "network not connected");
            }
            return;
        }
        completedCount = 0;
        downloadFailed = false;
        // only files missing locally are downloaded, so completion is counted against them
        int missingCount = 0;
        for (ModelInfo model : modelList) {
            if (!new File(LibraryDirs.getLibsDir(context) + File.separator + model.getFileName()).exists()) {
                missingCount++;
            }
        }
        // Kept final for the callbacks; for example, with two of three listed files missing,
        // success fires after the second successful download.
        final int expectedCount = missingCount;
        for (ModelInfo model : modelList) {
            String filePath = LibraryDirs.getLibsDir(context) + File.separator + model.getFileName();
            File modelFile = new File(filePath);
            if (!modelFile.exists()) {
                downloadFile(context, model.getUrl(), model.getFileName(), model.getChecksum(), new DownloadCallback() {
                    @Override
                    public void onSuccess(File file) {
                        final boolean allDone;
                        synchronized (ModelManager.this) {
                            // The increment and the comparison happen together under the lock, so
                            // exactly one callback sees the final count.
                            allDone = ++completedCount == expectedCount;
                        }
                        if (allDone) {
                            Logger2.info("ModelManager", "download complete: " + file.getName());
                            if (listener != null) {
                                listener.onSuccess(modelList);
                            }
                        }
                    }

                    @Override
                    public void onProgress(String fileName, int progress) {
                        Logger2.warn("ModelManager", "onModelFilesDownloading, file name: " + fileName + " percentage: " + progress);
                        if (listener != null) {
                            listener.onProgress(fileName, progress);
                        }
                    }

                    @Override
                    public void onFailure(File file) {
                        Logger2.warn("ModelManager", "Failed to download model file");
                        // Removes the bad or partial file, so the next check starts fresh.
                        if (file.exists()) {
                            file.delete();
                        }
                        // Only the first failure in a batch notifies the listener, with error 401;
                        // the remaining successes can then never reach the expected count, so that
                        // batch reports no success.
                        if (!downloadFailed) {
                            downloadFailed = true;
                            if (listener != null) {
                                listener.onError(401, "Failed to download model file");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Passes the description and version name to ReleaseParser.findReleases and prepares the model
     * list it returns.
     */
    public void loadModels(Context context, String remoteConfig, String versionName, ClassifierListener listener) {
        prepareModels(context, ReleaseParser.findReleases(remoteConfig, versionName), listener);
    }

    /**
     * Per-file results from downloadFile; onSuccess means that the file's checksum matched.
     */
    private  interface DownloadCallback {
        void onSuccess(File outputFile);
        void onProgress(String fileName, int progress);
        void onFailure(File outputFile);
    }
}
