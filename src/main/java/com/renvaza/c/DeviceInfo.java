/*
 * Plain holder for a device's name, type, version, hash and enabled flag, kept in public fields
 * whose setters assign without checks.
 */
package com.renvaza.c;

public class DeviceInfo {

    public String name;
    public String type;
    public String version;
    public String hash;
    public boolean enabled;

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
