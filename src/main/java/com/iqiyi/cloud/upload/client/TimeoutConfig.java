/*
 * Holds fixed timeouts, written as seconds times 1000, plus retry counts. Only the general socket
 * timeout, connect timeout and retry count have getters, and each getter logs its value before
 * returning it.
 */
package com.iqiyi.cloud.upload.client;

import com.iqiyi.upload.util.UploadLogger;

public class TimeoutConfig {

	private int soTimeOutTime = 5 * 1000;
	private int connectTimeOutTime = 5 * 1000;
	private int retryTimes = 5;
	private int uploadSoTimeOutTime = 10 * 1000;
	private int uploadConnectTimeOutTime = 5 * 1000;
	private int uploadRetryTimes = 5;
	private int retryIntervalTime = 3 * 1000;

	public int getSoTimeOutTime() {
		UploadLogger.log("getHttpSoTimeOutTime = " + soTimeOutTime);
		return soTimeOutTime;
	}
	
	public int getConnectTimeOutTime() {
		UploadLogger.log("getHttpConnectTimeOutTime = " + connectTimeOutTime);
		return connectTimeOutTime;
	}
	
	public int getRetryTimes() {
		UploadLogger.log("getHttpRetryTimes = " + retryTimes);
		return retryTimes;
	}
}
