package com.iqiyi.cloud.upload.client;

/**
 * The cloud service's manager and upload URLs, as the application's meta-data gives them.
 */
class CloudConfig {
    static String managerUrl;
    static String uploadUrl;

    static void init() {
        // Both URLs are read where a request is built; nothing else to set up.
    }
}
