/*
 * Wraps one mutable String value.
 */
package com.iqiyi.openqiju.model;

public class Tag {
    private String value;

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
