package com.iqiyi.upload.model;

import com.iqiyi.cloud.upload.client.CloudUploader;

/**
 * Describes one file to upload and how it is shared. UploadHelper turns these fields into query
 * parameters of the upload URL.
 */
@SuppressWarnings("serial")
public class UploadFileData {

    /**
     * the local path of file
     */
    private String filePath;

    /**
     * upload type, default UPLOAD_FILE_TYPE_DEFAULT
     */
    private CloudUploader.FileType uploadType = CloudUploader.FileType.UPLOAD_FILE_TYPE_DEFAULT;

    /**
     * 用户的ac
     */
    private String authToken;

    /**
     * the type of share
     */
    private String shareType;

    /**
     * the share target
     */
    private String shareTarget;
    /**
     * the share expiration
     */
    private long shareExpire = 0;
    
    /**
     * Sent as file_type when not empty. Otherwise the extension of the file name is sent. No
     * setter is shown, so it keeps its null default unless set elsewhere.
     */
    private String fileType;
    
    /**
     * @return the uploadType
     */
    public CloudUploader.FileType getUploadType() {
        return uploadType;
    }

    /**
     * @param uploadType the uploadType to set
     */
    public void setUploadType(CloudUploader.FileType uploadType) {
        this.uploadType = uploadType;
    }


    /**
     * @param authToken
     *            the authToken to set
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * @return the authToken
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * @param filePath
     *            the filePath to set
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @param shareType
     *            the shareType to set
     */
    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    /**
     * @return the shareType
     */
    public String getShareType() {
        return shareType;
    }

    /**
     * @param shareTarget
     *            the shareTarget to set
     */
    public void setShareTarget(String shareTarget) {
        this.shareTarget = shareTarget;
    }

    /**
     * @return the shareTarget
     */
    public String getShareTarget() {
        return shareTarget;
    }

    /**
     * @param shareExpire
     *            the shareExpire to set
     */
    public void setShareExpire(long shareExpire) {
        this.shareExpire = shareExpire;
    }

    /**
     * @return the shareExpire
     */
    public long getShareExpire() {
        return shareExpire;
    }
    
    
    public String getFileType(){
        return fileType;
    }

    @Override
    public String toString() {
       
        StringBuilder sb = new StringBuilder();

        sb.append(" path = " + filePath);
        sb.append(" uploadType = " + uploadType);
        sb.append(" shareType = " + shareType);
        sb.append(" shareTarget = " + shareTarget);
        sb.append(" shareExpirt = " + shareExpire);
        sb.append(" ac = " + authToken);
        sb.append(" FileType = " + fileType);
        return sb.toString();
    }
}
