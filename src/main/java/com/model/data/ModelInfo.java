package com.model.data;

/**
 * One model file of a release: its version name, download URL, SHA checksum and local file name.
 */
public class ModelInfo {
    private final String name;
    private final String url;
    private final String checksum;
    private final String fileName;

    /**
     * Immutable, and values are kept as passed with no checks.
     */
    public ModelInfo(String name, String url, String checksum, String fileName) {
        this.name = name;
        this.url = url;
        this.checksum = checksum;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getFileName() {
        return fileName;
    }
}
