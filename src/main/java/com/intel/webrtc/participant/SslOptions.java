package com.intel.webrtc.participant;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * SSL options for Conference client.
 */
public class SslOptions {

    /**
     * SSL context to secure socket.
     */
    private SSLContext sslContext;

    /**
     * Hostname verifier to check host name against certificate.
     */
    private HostnameVerifier hostnameVerifier;

    /**
     * Both getters return null until the fields are assigned, and this class declares no setter.
     */
    public SSLContext getSslContext() {
        return sslContext;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
