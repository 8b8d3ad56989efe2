/*
 * Adapts the platform client-certificate request to the library's ClientCertRequest type by
 * forwarding each call to the platform request held since construction. Calling proceed with a key
 * and certificate chain, ignore, or cancel therefore answers the platform's pending request
 * directly, and the host, port, key types and principals are read live from it.
 */
package com.iqiyi.falcon.system_webview;

import android.annotation.TargetApi;

import com.iqiyi.falcon.webkit.ClientCertRequest;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Requires API 21 because the platform ClientCertRequest it wraps exists only from that level.
 */
@TargetApi(21)
class ClientCertRequestAdapter extends ClientCertRequest {
    private final android.webkit.ClientCertRequest request;

    @Override
    public void cancel() {
        request.cancel();
    }

    /**
     * Equality is delegated to the same object that hashCode uses below, so the two stay
     * consistent with each other.
     */
    @Override
    public boolean equals(Object obj) {
        return request.equals(obj);
    }

    @Override
    public String[] getKeyTypes() {
        return request.getKeyTypes();
    }

    @Override
    public Principal[] getPrincipals() {
        return request.getPrincipals();
    }

    @Override
    public String getHost() {
        return request.getHost();
    }

    @Override
    public int getPort() {
        return request.getPort();
    }

    @Override
    public int hashCode() {
        return request.hashCode();
    }

    @Override
    public void proceed(PrivateKey privateKey, X509Certificate[] x509Certificates) {
        request.proceed(privateKey, x509Certificates);
    }

    @Override
    public void ignore() {
        request.ignore();
    }

    @Override
    public String toString() {
        return request.toString();
    }

    public ClientCertRequestAdapter(android.webkit.ClientCertRequest request) {
        this.request = request;
    }
}
