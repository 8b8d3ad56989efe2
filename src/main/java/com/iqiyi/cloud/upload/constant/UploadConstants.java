/*
 * Defines integer upload status codes. SUCCESS is 0, the first two errors are set directly to 1
 * and 2, and each later error is one more than the one before it, so ERROR_NETWORK is 3 and
 * ERROR_EXPIRED is 24.
 */
package com.iqiyi.cloud.upload.constant;

public class UploadConstants {

	/**
	 * These fields are not final, so any code can reassign them. The chain is evaluated once, so
	 * changing ERROR_NETWORK later does not move ERROR_TIMEOUT.
	 */
	public static int SUCCESS = 0;

	//file not exists
	public static int ERROR_FILE_NOT_EXIST = 1;

	public static int ERROR_FILE_PATH_EMPTY = 2;

	/**
	 * Chained codes are computed at class initialization in textual order, so inserting a code in
	 * the middle shifts every later value by one.
	 */
	public static int ERROR_NETWORK = ERROR_FILE_PATH_EMPTY + 1;

	public static int ERROR_TIMEOUT = ERROR_NETWORK + 1;

	public static int ERROR_PARAM_NULL = ERROR_TIMEOUT + 1;

	public static int ERROR_FILE_TYPE = ERROR_PARAM_NULL + 1;

	public static int ERROR_IO = ERROR_FILE_TYPE + 1;

	public static int ERROR_SERVER = ERROR_IO + 1;

	public static int ERROR_AUTH = ERROR_SERVER + 1;

	public static int ERROR_SHARE_URL_EMPTY = ERROR_AUTH + 1;

	public static int ERROR_QUOTA = ERROR_SHARE_URL_EMPTY + 1;

	public static int ERROR_CANCELLED = ERROR_QUOTA + 1;

	public static int ERROR_UNKNOWN_HOST = ERROR_CANCELLED + 1;

	public static int ERROR_FILE_TOO_LARGE = ERROR_UNKNOWN_HOST + 1;

	public static int ERROR_RETRY_EXHAUSTED = ERROR_FILE_TOO_LARGE + 1;

	public static int ERROR_SIGNATURE = ERROR_RETRY_EXHAUSTED + 1;

	public static int ERROR_CHECKSUM = ERROR_SIGNATURE + 1;

	public static int ERROR_UPLOAD_ID_EMPTY = ERROR_CHECKSUM + 1;

	public static int ERROR_PROXY = ERROR_UPLOAD_ID_EMPTY + 1;

	/**
	 * Works out to 20, the value that UploadResult.isVideoLimited compares against.
	 */
	public static int ERROR_VIDEO_LIMITED = ERROR_PROXY + 1;

	public static int ERROR_AUDIO_LIMITED = ERROR_VIDEO_LIMITED + 1;
	
	public static int ERROR_IMAGE_LIMITED = ERROR_AUDIO_LIMITED + 1;
	
	public static int ERROR_DUPLICATE = ERROR_IMAGE_LIMITED + 1;
	
	public static int ERROR_EXPIRED = ERROR_DUPLICATE + 1;

}
