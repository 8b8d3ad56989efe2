/*
 * Callbacks for an update's lifecycle: start, float progress, success, an error code, or no
 * update.
 */
package com.iqiyi.openqiju.listener;

public interface FalconCheckListener {
    public void onUpdateStart();
    public void onUpdateProgress(float progress);
    public void onUpdateSuccess();
    public void onUpdateError(int errorCode);
    public void onNoUpdate();
}
