/*
 * Carries one upload's outcome: a success flag, an error code that defaults to SUCCESS, and the
 * returned file id and share URL.
 */
package com.iqiyi.cloud.upload.client;

import com.iqiyi.cloud.upload.constant.UploadConstants;

public class UploadResult {

	/**
	 * Starts false, so a result never marked successful counts as failed even while errorCode is
	 * still SUCCESS.
	 */
	private boolean success = false;
	private int errorCode = UploadConstants.SUCCESS;
	private String fileId = null;
	private String shareUrl = null;
	
	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	
	public String getFileId() {
		return fileId;
	}
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
	
	public String getShareUrl() {
		return shareUrl;
	}

	/**
	 * True only for ERROR_VIDEO_LIMITED. The audio and image limit codes return false here.
	 */
	public boolean isVideoLimited() {
		return errorCode == UploadConstants.ERROR_VIDEO_LIMITED;
	}

	/**
	 * Resets only fileId and shareUrl; success and errorCode stay, so a cleared failure still
	 * reports why it failed.
	 */
	public void clear() {
		fileId = null;
		shareUrl = null;
	}
	
	@Override
	public String toString() {
		// Builds a brace-wrapped block with one field per CRLF-terminated line.
		StringBuilder builder = new StringBuilder();
		String result = "Result = " + success + ";" + "\r\n";
		String errorCodeStr = "ErrorCode = " + errorCode + ";" + "\r\n";
		String fileIdStr = "FileId = " + fileId + ";" + "\r\n";
		String shareUrlStr = "ShareUrl = " + shareUrl + ";" + "\r\n";
		String videolimitStr = "isVideoLimited =  = " + isVideoLimited() + ";" + "\r\n";
		builder.append("{" + "\r\n").append(result).append(errorCodeStr)
				.append(fileIdStr).append(shareUrlStr).append(videolimitStr).append("}");
		return  builder.toString();
	}
}
