/*
 * Holds two mutable ints, both 0 until set, each with its own getter and setter.
 */
package com.iqiyi.openqiju.model;

public class IntPair {
    private int first;
    private int second;

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }
}
