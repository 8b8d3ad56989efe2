/*
 * Stores host, port and protocol as strings; the fields are package-private, so other packages
 * reach them only through these accessors.
 */
package com.renvaza.c;

public class Endpoint {

    String host;
    String port;
    String protocol;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
