/*
 * Uploads one local file to a common upload service and reports the outcome as an UploadResult.
 * uploadCommon first builds a request URL whose query carries the business id, file extension,
 * file size, auth token, a business type derived from the file type, and share settings. It then
 * posts the file to that URL and parses the JSON reply into the result. getUploadFileType is a
 * separate public helper that turns a null or default file type into a concrete one by inspecting
 * the path, and callers can use it before uploadCommon.
 */
package com.iqiyi.upload.util;

import android.text.TextUtils;

import com.iqiyi.cloud.upload.client.CloudUploader;
import com.iqiyi.cloud.upload.sdk.util.FileTypeChecker;
import com.iqiyi.cloud.upload.client.UploadResult;
import com.iqiyi.cloud.upload.constant.UploadConstants;
import com.iqiyi.upload.model.CommonUploadData;
import com.iqiyi.upload.net.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class UploadHelper {

    private static HashMap<Long, Object> cache = new HashMap<>();
    
    private static boolean enabled = true;

    /**
     * A type that is neither null nor default is returned as given. Otherwise the path is tested
     * for video, then image, then audio, and the first match wins. If nothing matches, the
     * original null or default type comes back unchanged, and getBusinessType later rejects it.
     */
    public static CloudUploader.FileType getUploadFileType(CloudUploader.FileType uploadFileType, String filepath) {
        CloudUploader.FileType newUploadFileType = uploadFileType;
        if (null == uploadFileType || uploadFileType.isDefault()) {
            if (FileTypeChecker.isVideo(filepath)) {
                newUploadFileType = CloudUploader.FileType.UPLOAD_FILE_TYPE_VIDEO;
            } else if (FileTypeChecker.isImage(filepath)) {
                newUploadFileType = CloudUploader.FileType.UPLOAD_FILE_TYPE_IMAGE;
            }else if(FileTypeChecker.isAudio(filepath)){
                newUploadFileType = CloudUploader.FileType.UPLOAD_FILE_TYPE_AUDIO;
            }
            
            UploadLogger.log("getUploadFileType set newUploadFileType = " + newUploadFileType);
        }
        
        UploadLogger.log("getUploadFileType newUploadFileType = " + newUploadFileType);
        return newUploadFileType;
    }


    /**
     * Returns the text after the last dot, or null for an empty name, a name with no dot, or a
     * trailing dot. For example, "clip.tar.gz" gives "gz" and "clip." gives null. It is given only
     * the bare file name, so dots in directory names cannot be picked up.
     */
    private static String getFileExtension(String filepath) {
        String extension = null;
        if (TextUtils.isEmpty(filepath)) {
            return null;
        }

        int i = filepath.lastIndexOf(".");
        if (i >= 0 && i < filepath.length() - 1) {
            extension = filepath.substring(i + 1);
        }
        return extension;
    }

    /**
     * Types are checked in image, video, audio, file order, and the first that holds decides the
     * business_type value. A null type, or one that matches none, yields null, which makes
     * getUploadCommonUrl abandon the URL.
     */
    private static String getBusinessType(CloudUploader.FileType uploadFileType) {
        if (null != uploadFileType && uploadFileType.isImage()) {
            return "image";
        } else if (null != uploadFileType && uploadFileType.isVideo()) {
            return "video";
        }else if (null != uploadFileType && uploadFileType.isAudio()) {
            return "audio";
        }else if (null != uploadFileType && uploadFileType.isFile()) {
            return "all";
        } else {
            UploadLogger.logError("getBussinessType uploadFileType error");
        }
        return null;
    }

    private static UploadResult uploadSmallFile(String filePath, String uploadCommonUrl) {
        UploadResult result = new UploadResult();

        // A missing file is reported here before the URL check. That way it gets
        // ERROR_FILE_NOT_EXIST, even though getUploadCommonUrl also returned null for it.
        if(!FileUtils.fileExists(filePath)){
            UploadLogger.logError("uploadSmallFile filepath error");
            result.setErrorCode(UploadConstants.ERROR_FILE_NOT_EXIST);
            return result;
        }

        // Every other reason getUploadCommonUrl returns null, such as an unresolved business type,
        // ends up reported as ERROR_QUOTA.
        if (TextUtils.isEmpty(uploadCommonUrl)) {
            result.setErrorCode(UploadConstants.ERROR_QUOTA);
            UploadLogger.logError("uploadSmallFile getUploadUrl error");
            return result;
        }
        
        String netData = HttpUtils.postFile(uploadCommonUrl, new File(filePath));

        UploadLogger.log("uploadSmallFile netData =" + netData);
        // A null or empty reply body is treated as a network failure.
        if (TextUtils.isEmpty(netData)) {
            UploadLogger.logError("uploadSmallFile netData empty");
            result.setErrorCode(UploadConstants.ERROR_NETWORK);
            return result;
        }

        try {
            JSONObject jobj = new JSONObject(netData);
            // The parser decides success and fills the result. Malformed JSON or any other
            // exception here falls through to ERROR_UNKNOWN_HOST below.
            ResponseParser.parseUploadResponse(jobj, result);

            UploadLogger.log("uploadSmallFile isSuccess = " +result.isSuccess());
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        } 
        result.setErrorCode(UploadConstants.ERROR_UNKNOWN_HOST);
        UploadLogger.logError("uploadSmallFile exception");
        return result;
    }


    /**
     * Returns null when the file is missing or no business type can be derived. Otherwise it
     * returns the full upload URL with all parameters appended.
     */
    private static String getUploadCommonUrl(CommonUploadData commonUploadData, CloudUploader.FileType uploadFileType) {
        String filePath = commonUploadData.getFilePath();
        if(!FileUtils.fileExists(filePath)){
            UploadLogger.logError("getUploadCommonUrl filePath error");
            return null;
        }

        File file = new File(filePath);
        
        String businessType = getBusinessType(uploadFileType);
        if (TextUtils.isEmpty(businessType)) {
            UploadLogger.logError("getUploadCommonUrl bussinessType error");
            return null;
        }

        String fileName = file.getName();

        // falls back to the file name's extension when no file type is set
        String fileExtension = commonUploadData.getFileType();
        if (TextUtils.isEmpty(fileExtension)) {
            fileExtension = getFileExtension(fileName);
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("bizid", StringUtils.nullToEmpty(commonUploadData.getBizId())));
        nvps.add(new BasicNameValuePair("file_type", StringUtils.nullToEmpty(fileExtension)));
        // The size is taken in bytes from the file on disk at the moment the URL is built.
        nvps.add(new BasicNameValuePair("file_size", String.valueOf(file.length())));
        nvps.add(new BasicNameValuePair("auth_token", StringUtils.nullToEmpty(commonUploadData.getAuthToken())));
        nvps.add(new BasicNameValuePair("business_type", StringUtils.nullToEmpty(businessType)));
        nvps.add(new BasicNameValuePair("share_type", StringUtils.nullToEmpty(commonUploadData.getShareType())));

        // share_target is only sent when it is set
        if (!TextUtils.isEmpty(commonUploadData.getShareTarget())) {
            nvps.add(new BasicNameValuePair("share_target", commonUploadData.getShareTarget()));
        }

        // Unlike share_target, share_expire is always sent, whatever its value.
        nvps.add(new BasicNameValuePair("share_expire", String.valueOf(commonUploadData.getShareExpire())));

        // host (and port) of the upload service; tests point the "qiju.upload.host" setting at a local one
        String destUrl = "http://" + System.getProperty("qiju.upload.host", "upload.example") + "/common_upload";
        destUrl = HttpUtils.appendParams(destUrl, nvps);

        UploadLogger.log("getUploadCommonUrl : " + destUrl);

        return destUrl;
    }

    public static UploadResult uploadCommon(CommonUploadData commonUploadData, CloudUploader.FileType uploadFileType) {
        String destUrl = getUploadCommonUrl(commonUploadData, uploadFileType);

        // The file path is read again here, so a null URL from the builder is classified by
        // uploadSmallFile.
        return uploadSmallFile(commonUploadData.getFilePath(), destUrl);
    }

}
