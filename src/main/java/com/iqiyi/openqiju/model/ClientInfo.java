/*
 * Immutable holder for the platform, version and device id, set once in the constructor and only
 * read back through getters.
 */
package com.iqiyi.openqiju.model;

/**
 * The device and app version that pingbacks report.
 */
public class ClientInfo {
    private String platform;
    private String version;
    private String deviceId;

    public ClientInfo(String platform, String version, String deviceId) {
        this.platform = platform;
        this.version = version;
        this.deviceId = deviceId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
