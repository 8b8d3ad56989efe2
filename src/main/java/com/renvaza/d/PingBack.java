/*
 * Base report carrying a fixed name and a string parameter map; the map stays null until setParams
 * is called, and getParams returns that same map object.
 */
package com.renvaza.d;

import java.util.Map;

public class PingBack {

    private String name;
    private Map<String, String> params;

    public PingBack(String name) {
        this.name = name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getName() {
        return name;
    }
}
