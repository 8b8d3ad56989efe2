/*
 * Uploads a list of files one after another on an AsyncTask and reports progress and the outcome
 * to an UploadCallback on the main thread. start creates and executes a fresh task. onPreExecute
 * builds the uploader and the main-thread handler, and doInBackground walks the files.
 * onPostExecute then picks onSuccess or onFailure from uploadResults, which the loop sets to null
 * on the first failed or skipped file.
 */
package com.iqiyi.openqiju.m;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.iqiyi.cloud.upload.auth.AccessToken;
import com.iqiyi.cloud.upload.client.CloudUploader;
import com.iqiyi.cloud.upload.client.UploadResult;
import com.iqiyi.upload.model.CommonUploadData;
import com.iqiyi.cloud.upload.sdk.util.FileTypeChecker;
import com.iqiyi.openqiju.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FileUploader {
    private UploadCallback callback;
    /**
     * Used twice: as the access token value and as every file's bizId.
     */
    private final String uploadDir;
    private List<CommonUploadData> files;

    private UploadTask uploadTask;

    /**
     * Written by the background loop and read in onPostExecute. null means a file failed; an empty
     * list means there were no files; both lead to onFailure.
     */
    private List<UploadResult> uploadResults;

    /**
     * Created in onPreExecute, so notifyProgress works only while or after a task runs.
     */
    private Handler handler;

    /**
     * Selects the branch in uploadFiles: 0 image, 1 audio, 2 video, 3 anything else.
     */
    private int fileType;

    private class UploadTask extends AsyncTask<Void, Void, Void> {
        private CloudUploader uploader = null;
        /**
         * 在后台执行上传任务。
         *
         * @param params
         *            执行任务的参数。
         * @return 结果
         * @see #onPreExecute()
         * @see #onPostExecute
         */
        @Override
        protected Void doInBackground(Void... params) {
            uploadFiles(fileType);
            return null;
        }

        /**
         * 在 {@link #doInBackground} 完成后, 主线UI 进行调用（异常中止时不调用）。
         * 该方法的执行结果會被传递到此方法。
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (callback != null) {
                // An empty list, such as from an empty files list, is reported as a failure, not
                // as a success with no results.
                if (uploadResults != null && !uploadResults.isEmpty()) {
                    callback.onSuccess(uploadResults);
                } else {
                    callback.onFailure();
                }
            }
        }

        /**
         * 任务运行之前在 UI 线程上进行调用。
         * <p>
         * 可以用这种方法初始化一个任务。
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset for each run, so a FileUploader started twice does not mix results.
            uploadResults = new ArrayList<>();
            AccessToken accessToken = new AccessToken();
            accessToken.setToken(uploadDir);

            uploader = new CloudUploader("", "", accessToken);
            // notifyProgress posts through this handler; onPreExecute runs before doInBackground,
            // so it exists by the first progress call.
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * 執行上传操作
         *
         * @param fileType
         *            文件类型
         */
        private void uploadFiles(int fileType) {
            notifyProgress(0);
            int increase = 0;
            // Guards the division when the list is empty. Integer division: 3 files give 16, and
            // more than 50 files give 0, so progress then stays at 0.
            if (files.size() != 0) {
                increase = 50 / files.size();
            }

            int progressValue = 0;
            // Each file posts progressValue + increase before its upload and progressValue +
            // 2*increase after it. With 3 files: 16, 32, 48, 64, 80, 96, so progress ends below
            // 100.
            for (int i = 0; i < files.size(); i++) {
                CommonUploadData uploadData = files.get(i);
                // 设置bizId
                uploadData.setBizId(uploadDir);
                notifyProgress(progressValue + increase);
                UploadResult result = null;
                // A fileType outside 0 to 3, or a file whose type does not match it, leaves result
                // null and ends the run as a failure.
                switch (fileType) {
                    case 0: // 图片
                        if (FileTypeChecker.isImage(uploadData.getFilePath())) {
                            result = uploader.uploadSmallFile(uploadData, null);
                            LogUtil.logInfo("UploadHelper", "uploadSmallFileCommon image result = "
                                    + result);
                        }
                        break;
                    case 1: // 音频
                        if (FileTypeChecker.isAudio(uploadData.getFilePath())) {
                            result = uploader.uploadSmallFile(uploadData, null);
                            LogUtil.logInfo("UploadHelper", "uploadSmallFileCommon audio result = "
                                    + result);
                        }
                        break;
                    case 2: // 视频
                        if (FileTypeChecker.isVideo(uploadData.getFilePath())) {
                            result = uploader.uploadSmallFile(uploadData, null);
                            LogUtil.logInfo("UploadHelper", "uploadSmallFileCommon video result = "
                                    + result);
                        }
                        break;
                    case 3: // 其他文件
                        // Type 3 takes only files that are none of image, audio or video.
                        if (!FileTypeChecker.isImage(uploadData.getFilePath())
                                && !FileTypeChecker.isAudio(uploadData.getFilePath())
                                && !FileTypeChecker.isVideo(uploadData.getFilePath())) {
                            result = uploader.uploadSmallFile(uploadData, null);
                            LogUtil.logInfo("UploadHelper", "uploadSmallFileCommon file result = "
                                    + result);
                        }
                        break;
                }
                // The first failure discards all earlier results and leaves the remaining files
                // unattempted.
                if (result == null || !result.isSuccess()) {
                    uploadResults = null;
                    return;
                }
                progressValue += 2 * increase;
                notifyProgress(progressValue);
                uploadResults.add(result);
            }
        }
    }

    public FileUploader(String uploadDir, int fileType, List<CommonUploadData> files, UploadCallback callback) {
        this.uploadDir = uploadDir;
        this.files = files;
        this.fileType = fileType;
        this.callback = callback;
    }

    /**
     * AsyncTask's execute is meant for the main thread, and onPreExecute runs there. Each call
     * builds a new task without touching any earlier one.
     */
    public void start() {
        uploadTask = new UploadTask();
        uploadTask.execute();
    }

    /**
     * Posts to the main looper, so onProgress always runs on the UI thread, even when called from
     * doInBackground.
     */
    private void notifyProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        });
    }

    /**
     * Every method is invoked on the main thread: onProgress through the handler, and the outcome
     * from onPostExecute.
     */
    public interface UploadCallback {
        public void onSuccess(List<UploadResult> results);

        public void onFailure();

        public void onProgress(int progress);
    }
}
