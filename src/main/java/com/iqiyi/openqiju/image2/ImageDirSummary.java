package com.iqiyi.openqiju.image2;

/**
 * One image folder of the picker: its image count and its first image, the cover, whose path the
 * folder list keeps as the folder's (it takes the folder's name, its path and the cover from it).
 */
public class ImageDirSummary {
    private final int imageCount;
    private final String contentImage;
    private final int imageId;
    /**
     * Kept as an int, like ImageItem's modifyTime.
     */
    private final int timestamp;

    /**
     * folderPath and name are not stored. The folder's path is taken from contentImage.
     */
    public ImageDirSummary(String folderPath, int imageCount, String contentImage, String name, int imageId, int timestamp) {
        this.imageCount = imageCount;
        this.contentImage = contentImage;
        this.imageId = imageId;
        this.timestamp = timestamp;
    }

    /**
     * Returns the cover image's path, not the folder's.
     */
    public String getDirPath() {
        return contentImage;
    }

    public int getImageCount() {
        return imageCount;
    }

    public String getContentImage() {
        return contentImage;
    }

    public int getImageId() {
        return imageId;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
