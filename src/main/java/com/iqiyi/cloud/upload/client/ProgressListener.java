/*
 * Callback for upload progress, given as a zero-based step out of a total.
 */
package com.iqiyi.cloud.upload.client;

/**
 * 从0开始，不会返回total（total - 1）
 */
public interface ProgressListener {

	public void onProgress(long currentStep, long totalStep);
}
