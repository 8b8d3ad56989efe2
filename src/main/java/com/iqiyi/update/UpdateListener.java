/*
 * Receives an update task's events: download start, progress ratio, errors, and completion with
 * the file path and state chain.
 */
package com.iqiyi.update;

public interface UpdateListener {
    void onStart(UpdateTask task);

    void onProgress(UpdateTask task, float ratio);

    void onError(UpdateTask task, int code, String message);

    void onErrorWithType(UpdateTask task, int code, String message, String extra);

    void onComplete(UpdateTask task, String apkPath, String stateChain);

}
