/*
 * Turns the server's JSON reply to an upload into an UploadResult, setting an error code on each
 * failure and the share url, file id and success flag otherwise. Codes are checked in a fixed
 * order: the video-limit code, then the codes StringUtils marks as special, then the one success
 * code, and only after that is the nested data read.
 */
package com.iqiyi.upload.util;

import android.text.TextUtils;

import com.iqiyi.cloud.upload.client.UploadResult;
import com.iqiyi.cloud.upload.constant.UploadConstants;

import org.json.JSONObject;

public class ResponseParser {
    public static boolean isSuccessCode(String code) {
        if (TextUtils.isEmpty(code)) {

            return false;
        }

        if (code.equals("A00000")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the code is the success code and the data field, itself a JSON
     * string, holds both a non-empty share_url and file_id; any other case, including a malformed
     * data string, sets an error code and returns false. A null result object is replaced by a
     * local one, so the caller then sees only the boolean.
     */
    public static boolean parseUploadResponse(JSONObject jsonObj, UploadResult uploadResult) {

        if (null == uploadResult) {
            uploadResult = new UploadResult();
        }

        if (null == jsonObj) {
            uploadResult.setErrorCode(UploadConstants.ERROR_UNKNOWN_HOST);
            return false;
        }

        try {
            String code = jsonObj.optString("code", "");
            UploadLogger.log("parseFileUploadDataJson code = " + code);

            String data = jsonObj.optString("data", "");
            UploadLogger.log("parseFileUploadDataJson data = " + data);
            
            if (TextUtils.equals(code, "A00018")) // 视频限制
            {
              uploadResult.setErrorCode(UploadConstants.ERROR_VIDEO_LIMITED);
              return false;
            }
            
            if(StringUtils.isSpecialCode(code)){
              uploadResult.setErrorCode(UploadConstants.ERROR_AUDIO_LIMITED);
              return false;
            }

            if (!isSuccessCode(code)) {
                uploadResult.setErrorCode(UploadConstants.ERROR_UNKNOWN_HOST);
                return false;
            }

            if (TextUtils.isEmpty(data)) {
                uploadResult.setErrorCode(UploadConstants.ERROR_UNKNOWN_HOST);
                return false;
            }

            JSONObject objData = new JSONObject(data);

            String shareUrl = objData.optString("share_url", "");
            UploadLogger.log("parseFileUploadDataJson shareUrl = " + shareUrl);
            uploadResult.setShareUrl(shareUrl);

            String FileId = objData.optString("file_id", "");
            UploadLogger.log("parseFileUploadDataJson FileId = " + FileId);
            uploadResult.setFileId(FileId);

            if (TextUtils.isEmpty(uploadResult.getShareUrl()) || TextUtils.isEmpty(uploadResult.getFileId())) {
                uploadResult.setErrorCode(UploadConstants.ERROR_UNKNOWN_HOST);
                return false;
            }

            uploadResult.setSuccess(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            uploadResult.setErrorCode(UploadConstants.ERROR_UNKNOWN_HOST);
            return false;
        }
    }

}
