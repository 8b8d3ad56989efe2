/*
 * Callbacks for model file preparation: success with the model list, per-file download percentage,
 * or an error code.
 */
package com.model.api;

import com.model.data.ModelInfo;

import java.util.List;

public interface ClassifierListener {
    void onSuccess(List<ModelInfo> filesinfo);
    void onProgress(String fileName, int percentage);
    void onError(int errorCode, String msg);
}
