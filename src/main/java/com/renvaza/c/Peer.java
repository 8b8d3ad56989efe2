/*
 * Stores a peer's name, region and address as strings in package-private fields, so other packages
 * read and write them only through these accessors.
 */
package com.renvaza.c;

public class Peer {

    String name;
    String region;
    String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
