/*
 * Callback for a model download: started, ready with the file list, or failed with a code and
 * message.
 */
package com.telvelia.sdk.model.callback;

import com.telvelia.sdk.model.info.ModelFileInfo;

import java.util.List;

public interface DownloadListener2 {
    void onDownloading();

    void onReady(List<ModelFileInfo> fileInfo);

    void onError(int code, String message);
}
