/*
 * Adds a business id to the upload request fields inherited from UploadFileData, and its toString
 * prints that id ahead of the inherited fields inside one braced block.
 */
package com.iqiyi.upload.model;

@SuppressWarnings("serial")
public class CommonUploadData extends UploadFileData {

    private String bizId;

    /**
     * @return the bizId
     */
    public String getBizId() {
        return bizId;
    }

    /**
     * @param bizId
     *            the bizId to set
     */
    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(" bizid = " + bizId);

        return " CommonSimpleData = {" + sb.toString() + super.toString() + " }";
    }
}
