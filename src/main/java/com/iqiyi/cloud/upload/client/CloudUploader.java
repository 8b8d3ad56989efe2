/*
 * Checks a small-file upload request, picks its file type and passes it to
 * UploadHelper.uploadCommon, returning an UploadResult. The public constructor hands a null
 * Context to the private one, so loading URLs from meta-data is skipped. The private constructor
 * stores the credentials and copies the token into the static accessToken field, which every
 * instance shares along with appId. uploadSmallFile runs the private upload path, then clears
 * fileId and shareUrl from any failed result. Progress is reported once, as step 0 of 1, after the
 * upload call returns.
 */
package com.iqiyi.cloud.upload.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.iqiyi.cloud.upload.auth.AccessToken;
import com.iqiyi.cloud.upload.constant.UploadConstants;
import com.iqiyi.upload.model.CommonUploadData;
import com.iqiyi.upload.model.UploadFileData;
import com.iqiyi.upload.util.FileUtils;
import com.iqiyi.upload.util.UploadHelper;
import com.iqiyi.upload.util.UploadLogger;

import java.util.HashMap;
import java.util.Map;

public class CloudUploader {
	
	public static int uploadState;
	public static String accessToken;
	public static String appId = "";
	private String secretKey = "";
	private String clientToken = "";
	private AccessToken tokenInfo = null;
	private Map<String, Object> extraParams = new HashMap<String, Object>();
	public static int MODE_SIMPLE = 1;
	public static int MODE_MULTIPART = 2;

	private String fileUrl = null;

	private String fileId = null;

	/**
	 * The category is chosen by UploadHelper; DEFAULT means no usable type, and such a request is
	 * rejected before any upload.
	 */
	public enum FileType {

		UPLOAD_FILE_TYPE_DEFAULT,

		UPLOAD_FILE_TYPE_IMAGE, 

		UPLOAD_FILE_TYPE_AUDIO,

		UPLOAD_FILE_TYPE_VIDEO,

		UPLOAD_FILE_TYPE_FILE;

		public boolean isVideo() {
			return UPLOAD_FILE_TYPE_VIDEO == this;
		}

		public boolean isAudio() {
			return UPLOAD_FILE_TYPE_AUDIO == this;
		}

		public boolean isImage() {
			return UPLOAD_FILE_TYPE_IMAGE == this;
		}

		public boolean isFile() {
			return UPLOAD_FILE_TYPE_FILE == this;
		}

		public boolean isDefault() {
			return UPLOAD_FILE_TYPE_DEFAULT == this;
		}
	}

	/**
	 * One instance is shared by every CloudUploader and returned by getTimeoutConfig.
	 */
	private static TimeoutConfig timeoutConfig = new TimeoutConfig();

	private CloudUploader(Context context, String appId, String secretKey, String vipToken, AccessToken tokenInfo) {
		initApplicationInfo(context);
		this.appId = appId;
		this.secretKey = secretKey;
		// A null secret key becomes an empty string, so the field is never null after
		// construction.
		if (this.secretKey == null) {
			this.secretKey = "";
		}
		// A null or empty vipToken leaves clientToken at its empty default.
		if (!TextUtils.isEmpty(vipToken)) {
			this.clientToken = vipToken;
		}
		this.tokenInfo = tokenInfo;
		if (this.tokenInfo != null) {
			// This writes a static field, so the last instance built with a non-null tokenInfo
			// sets accessToken for all instances.
			this.accessToken = this.tokenInfo.getToken();
		}
	}
	
	public CloudUploader(String appId, String secretKey, AccessToken tokenInfo) {
		// With a null Context, initApplicationInfo returns false at once and CloudConfig is left
		// unchanged.
		this(null, appId, secretKey, null, tokenInfo);
	}

	// Reads the manager and upload URLs from the application's meta-data
	private boolean initApplicationInfo(Context context) {
		boolean isSuccess = false;
		if (context == null) {
			return isSuccess;
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			String managerUrl = appInfo.metaData.getString("managerUrl");
			String uploadUrl = appInfo.metaData.getString("uploadUrl");
			// Both URLs must be non-empty. If either is missing, CloudConfig keeps its current
			// URLs, init is not called and the method returns false.
			if (!TextUtils.isEmpty(managerUrl) && !TextUtils.isEmpty(uploadUrl)) {
				CloudConfig.managerUrl = managerUrl;
				CloudConfig.uploadUrl = uploadUrl;
				CloudConfig.init();
				isSuccess = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public static TimeoutConfig getTimeoutConfig() {
		return timeoutConfig;
	}

	/**
	 * Returns the code of the first failing check, in this order: null data, empty auth token,
	 * missing file, empty share type. It returns SUCCESS only when all four pass.
	 */
	private int checkUploadData(UploadFileData uploadData) {

		if (uploadData == null) {
			return UploadConstants.ERROR_PARAM_NULL;
		}

		if (TextUtils.isEmpty(uploadData.getAuthToken())) {
			return UploadConstants.ERROR_FILE_PATH_EMPTY;
		}

		if (!FileUtils.fileExists(uploadData.getFilePath())) {
			return UploadConstants.ERROR_FILE_NOT_EXIST;
		}

		if (TextUtils.isEmpty(uploadData.getShareType())) {
			return UploadConstants.ERROR_SHARE_URL_EMPTY;
		}

		return UploadConstants.SUCCESS;

	}

	private UploadResult uploadSmallFileCommonPrivate(CommonUploadData uploadData,
			ProgressListener progressListener) {
		UploadResult result = new UploadResult();
		int checkStatus = checkUploadData(uploadData);
		if (checkStatus != UploadConstants.SUCCESS) {
			UploadLogger.logError("cloudUploadSmallFileCommonPrivate checkUploadData error");
			result.setErrorCode(checkStatus);
			return result;
		}

		// The type comes from the requested upload type and the file path. A null or DEFAULT
		// result stops with ERROR_FILE_TYPE before anything is sent.
		FileType newUploadFileType = UploadHelper.getUploadFileType(uploadData.getUploadType(), uploadData.getFilePath());
		UploadLogger.logError("cloudUploadSmallFileCommonPrivate newUploadFileType = " + newUploadFileType);
		if (newUploadFileType == null || newUploadFileType.isDefault()) {
			UploadLogger.logError("cloudUploadSmallFileCommonPrivate fileType error");
			result.setErrorCode(UploadConstants.ERROR_FILE_TYPE);
			return result;
		}
		// The helper's result object replaces the local one, so its success flag and fields are
		// what the caller sees.
		result = UploadHelper.uploadCommon(uploadData, newUploadFileType);
		
		// Runs after the upload and whatever its outcome; an early return on failed validation
		// sends no progress at all.
		updateProgress(0, 1, progressListener);
		return result;
	}

	/**
	 * A totalStep of 0 is skipped, and currentStep is capped at totalStep - 1, so 5 of 5 is
	 * delivered as 4 of 5, matching the listener's rule of never receiving total.
	 */
	private void updateProgress(int currentStep, int totalStep, ProgressListener progressListener) {
		UploadLogger.log("updateProgress currentStep = " + currentStep + " totalStep = " + totalStep);
		if (totalStep == 0) {
			return;
		}
		if (currentStep >= totalStep) {
			currentStep = totalStep - 1;
		}
		if (progressListener != null) {
			progressListener.onProgress(currentStep, totalStep);
		}
	}

	public UploadResult uploadSmallFile(CommonUploadData uploadData, ProgressListener progressListener) {
		UploadLogger.log("cloudUploadSmallFileCommon uploadData = " + uploadData);
		UploadResult result = uploadSmallFileCommonPrivate(uploadData, progressListener);
		// A failed result keeps its success flag and error code but loses any file id or share
		// URL.
		if (!result.isSuccess()) {
			result.clear();
		}
		UploadLogger.log("cloudUploadSmallFileCommon result = " + result);
		return result;
	}
	
}
