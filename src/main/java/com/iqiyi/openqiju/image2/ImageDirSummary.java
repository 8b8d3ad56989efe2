package com.iqiyi.openqiju.image2;

/**
 * One image folder of the picker: its path, image count and the first image as cover (the name
 * is taken from the path by the caller).
 */
public class ImageDirSummary {
    private final String dirPath;
    private final int imageCount;
    private final String contentImage;
    private final int imageId;
    private final int timestamp;

    public ImageDirSummary(String dirPath, int imageCount, String contentImage, String name, int imageId, int timestamp) {
        this.dirPath = dirPath;
        this.imageCount = imageCount;
        this.contentImage = contentImage;
        this.imageId = imageId;
        this.timestamp = timestamp;
    }

    public String getDirPath() {
        return dirPath;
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
