/*
 * Holds three mutable strings that start as empty strings rather than null, so getSecond and
 * getThird return an empty string until their setters run.
 */
package com.iqiyi.openqiju.model;

public class StringTriple {
    private String first = "";
    private String second = "";
    private String third = "";

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }
}
