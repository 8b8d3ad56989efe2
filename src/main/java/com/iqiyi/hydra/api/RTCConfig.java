/*
 * Holds the RTC endpoints, session mode and credentials in one process-wide instance that is
 * created on first use. Every field starts null and stays null until its setter is called, and no
 * setter checks its value. RTCConferenceManager reads the session mode, the two fetch URLs, the
 * app ID and the auth cookie on each request. Values set before a request therefore apply to that
 * request.
 */
package com.iqiyi.hydra.api;

public class RTCConfig {
    /**
     * RTCConferenceManager tests only for QIJUPRO_MODE; any other value, including null, takes its
     * plain path.
     */
    public static final String RELIAO_MODE = "reliao_mode";
    public static final String QIJUPRO_MODE = "qijupro_mode";

    private static RTCConfig instance;

    private String sessionMode;
    private String sipClusterUrl;
    private String mcuServerUrl;
    private String sessionFetchUrl;
    private String conferenceFetchUrl;

    private String appId;
    private String authcookie;

    private RTCConfig() {

    }

    public static RTCConfig getInstance() {
        // Created on the first call; later calls return the same object with its settings.
        if (instance == null) {
            instance = new RTCConfig();
        }
        return instance;
    }

    public void setSessionMode(String sessionMode) {
        this.sessionMode = sessionMode;
    }
    public void setSipClusterUrl(String sipClusterUrl) {
        this.sipClusterUrl = sipClusterUrl;
    }
    public void setMcuServerUrl(String mcuServerUrl) {
        this.mcuServerUrl = mcuServerUrl;
    }
    public void setSessionFetchUrl(String sessionFetchUrl) {
        this.sessionFetchUrl = sessionFetchUrl;
    }
    public void setConferenceFetchUrl(String conferenceFetchUrl) {
        this.conferenceFetchUrl = conferenceFetchUrl;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
    public void setAuthcookie(String authcookie) {
        this.authcookie = authcookie;
    }

    public String getSessionMode() {
        return sessionMode;
    }
    public String getSipClusterUrl() {
        return sipClusterUrl;
    }
    public String getMcuServerUrl() {
        return mcuServerUrl;
    }
    public String getSessionFetchUrl() {
        return sessionFetchUrl;
    }
    public String getConferenceFetchUrl() {
        return conferenceFetchUrl;
    }

    public String getAppId() {
        return appId;
    }
    public String getAuthcookie() {
        return authcookie;
    }

}
