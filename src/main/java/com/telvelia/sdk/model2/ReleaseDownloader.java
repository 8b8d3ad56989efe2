/*
 * Makes sure the model files of one named release are present in the Filter folder and pass their
 * SHA-256 check, downloading any that are missing. loadModel parses the release list and checks
 * the files already on disk. It then either reports onReady at once or hands over to
 * downloadModelFiles, which starts one download per missing file. Each download writes its file,
 * checks the hash and reports to a per-file listener. These listeners share completedCount and
 * downloading with this instance, so the outer onReady fires when the count reaches the list size,
 * and onError fires on the first failure. Each new batch resets both fields.
 */
package com.telvelia.sdk.model2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telvelia.sdk.model.callback.DownloadListener2;
import com.telvelia.sdk.model.info.ModelFileInfo;
import com.telvelia.sdk.model.util.NetworkTypeUtils;
import com.telvelia.sdk.model.util.ResponseParser;
import com.telvelia.sdk.model.util.StorageUtils;

import e.ab;
import e.e_2;
import e.f_2;
import e.w;
import e.z;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ReleaseDownloader {
    /**
     * Set true once the first download failure of a batch has been reported, so later failures in
     * that batch make no further report. It is reset at the start of each batch.
     */
    private boolean downloading = false;
    /**
     * Counts the batch's files that are already present or have downloaded successfully; the batch
     * is done when this equals the list size.
     */
    private int completedCount = 0;

    private final int phaseOne = 1;
    private final int phaseTwo = 2;
    private final int phaseThree = 3;

    /**
     * Saves to Filter/<name>. Each outcome of the request ends in one listener call:
     * onDownloadFailed for a request error or a hash mismatch, or onDownloaded once the written
     * file matches sha256.
     */
    private void downloadFile(Context context, String url, String name, String sha256, FileDownloadListener listener) {
        //下载的文件保存位置
        File file = new File(StorageUtils.getFilterDir(context), name);

        //创建客户端对象
        w client = new w();
        //得到request对象
        z request = new z.a_2()
                .a(url)
                .a()
                .b();
        // The f_2 override that takes an IOException handles request failure. The override that
        // takes ab receives the response and does the copy and the check.
        client.a(request).a(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
                Log.i("ModelManager", "downloadFileToLib onFailure, exception = " + e.getMessage());
                listener.onDownloadFailed(file);
            }

            @Override
            public void a(e_2 call, ab response) {
                byte[] buf = new byte[2048];

                InputStream is = response.g().c();

                int len = 0;

                FileOutputStream fos = null;

                try {
                    //首先得到文件内容
                    response.g().b();
                    is = response.g().c();

                    fos = new FileOutputStream(file);

                    // Copies in 2048-byte chunks and overwrites any existing file with that name.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    //清掉缓存区里面的东西
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    //最后关闭所有的流
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The check runs even when copying threw, so a partly written file fails the hash
                // and goes to onDownloadFailed, which deletes it.
                boolean verifySuccess = StorageUtils.checkFileIntegrity(file, sha256);
                if (verifySuccess) {
                    listener.onDownloaded(file);
                } else {
                    Log.i("ModelManager", "downloadFileToLib checkFileIntegrity onFailure");
                    listener.onDownloadFailed(file);
                }
            }
        });
    }

    /**
     * 下载模型文件。
     *
     * @param infoList 模型文件信息
     * @param listener 下载结果接口
     */
    private void downloadModelFiles(final Context context, final List<ModelFileInfo> infoList, final DownloadListener2 listener) {
        // Only NET_NONE blocks the download; NET_UNKNOWN and every other code go ahead. A null
        // list is reported the same way, as error 500.
        if (NetworkTypeUtils.getNetworkType(context) == NetworkTypeUtils.NET_NONE || infoList == null) {
            Log.w("ModelManager", "Network unreachable. Download model file failure");
            if (listener != null) {
                listener.onError(500, "network not connected");
            }
            return;
        }
        if (listener != null) {
            Log.w("ModelManager", "onModelFilesDownloading");
            listener.onDownloading();
        }
        // Resetting here keeps a previous batch's count and failure flag from carrying over. Files
        // already on disk are counted first, so only the missing ones need to finish. Example:
        // with 3 files and 1 present, the count starts at 1, and the second successful download
        // brings it to 3 and fires onReady.
        completedCount = 0;
        downloading = false;
        for (ModelFileInfo info : infoList) {
            // An empty file name resolves to the Filter folder itself, which exists, so that entry
            // counts as done without a download.
            if (new File(StorageUtils.getFilterDir(context) + File.separator + info.getFileName()).exists()) {
                completedCount++;
            }
        }
        for (ModelFileInfo info : infoList) {
            File file = new File(StorageUtils.getFilterDir(context) + File.separator + info.getFileName());
            if (!file.exists()) {
                downloadFile(
                        context,
                        info.getUrl(),
                        info.getFileName(),
                        info.getChecksum(),
                        new FileDownloadListener() {
                            @Override
                            public void onDownloaded(File file) {
                                Log.i("ModelManager", "download complete 111: " + file.getName());
                                final boolean allDone;
                                // The increment and the comparison happen together under this
                                // instance's lock, so two downloads that finish at once cannot
                                // both read the same count.
                                synchronized (ReleaseDownloader.this) {
                                    allDone = ++completedCount == infoList.size();
                                }
                                if (allDone) {
                                    Log.i("ModelManager", "download complete: " + file.getName());
                                    if (listener != null) {
                                        listener.onReady(infoList);
                                    }
                                }
                            }

                            @Override
                            public void onDownloadFailed(File file) {
                                Log.w("ModelManager", "Failed to download model file");
                                // The broken or partial file is removed so that a later batch does
                                // not count it as present.
                                if (file.exists()) {
                                    file.delete();
                                }
                                // Only the first failure of a batch reports error 404 to the outer
                                // listener. onReady cannot fire in that batch, because the failed
                                // file is never counted.
                                if (!downloading) {
                                    downloading = true;
                                    if (listener != null) {
                                        listener.onError(404, "Failed to download model file");
                                    }
                                }
                            }
                        });
            }

        }
    }

    /**
     * 检查本地文件完整性，如果任意一个文件不完整，就返回false
     */
    private boolean checkLocalFileIntegrity(Context context, List<ModelFileInfo> infoList) {
        // Files with empty names are skipped and files that fail the hash are deleted. A missing
        // or deleted file makes the result false, and an empty list returns true.
        boolean res = true;
        for (ModelFileInfo info : infoList) {
            String name = info.getFileName();
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            String path = StorageUtils.getFilterDir(context) + File.separator + name;
            File file = new File(path);
            if (file.exists()) {
                boolean verifySuccess = StorageUtils.checkFileIntegrity(file, info.getChecksum());
                if (!verifySuccess) {
                    // Deleting the file here makes downloadModelFiles treat it as absent and fetch
                    // it again.
                    file.delete();
                    res = false;
                }
            } else {
                res = false;
            }
        }
        Log.i("ModelManager", "checkLocalFileIntegrity: " + res);
        return res;
    }


    /**
     * result is the release JSON for ResponseParser. If no release matches moduleReleaseName, the
     * list is empty, the check returns true and onReady receives an empty list.
     */
    public void loadModel(Context context, String result, String moduleReleaseName, DownloadListener2 listener) {
        List<ModelFileInfo> infoList = ResponseParser.parseModelFiles(result, moduleReleaseName);
        // step 1 : 检查本地文件完整性
        boolean modelFilesReady = checkLocalFileIntegrity(context, infoList);
        Log.i("ModelManager", "Local model files ready: " + modelFilesReady);
        if (modelFilesReady) {
            Log.i("ModelManager", "onModelFilesReady");
            if (listener != null) {
                listener.onReady(infoList);
            }
        } else {
            Log.i("ModelManager", "start downloading model");
            downloadModelFiles(context, infoList, listener);
        }
    }

    /**
     * This per-file outcome callback is private to the class; one instance is created for each
     * missing file.
     */
    private interface FileDownloadListener {
        void onDownloaded(File file);

        void onDownloadFailed(File file);
    }
}
