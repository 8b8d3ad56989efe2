/*
 * Callbacks for a download task's success, its failure with a status code and text, and its
 * progress.
 */
package com.iqiyi.download;

public interface DownloadListener2 {
    void onDownloadSuccess(DownloadTask task);
    void onDownloadFailed(DownloadTask task, int statusCode, String extra);
    void onDownloadProgress(DownloadTask task, long progress, long total);
}
