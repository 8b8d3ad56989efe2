/*
 * Turns integer readings into an on/off signal with hysteresis: one reading at or above the high
 * threshold switches it on at once, while switching off takes countLimit readings below the low
 * threshold.
 */
package com.renvaza.common2;

public class HysteresisFilter {

    private int lowThreshold;
    private int highThreshold;
    private long counter;
    private boolean state;
    private long countLimit;

    public HysteresisFilter(int lowThreshold, int highThreshold, long countLimit) {
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        this.countLimit = countLimit;

        counter = 0;
        state = false;
    }

    public int apply(int value) {
        if (value >= highThreshold) {
            state = true;
            counter = 0;
        } else if (value < lowThreshold) {
            counter++;
            if (counter == countLimit) {
                state = false;
                counter = 0;
            }
        }
        return state ? 1 : 0;
    }
}
