package com.model.data;

/**
 * The per-channel means that the classifier subtracts from each pixel before scaling.
 */
public class Normalization {
    private final float meanRed;
    private final float meanGreen;
    private final float meanBlue;

    /**
     * Immutable, and the means are stored as given with no range check.
     */
    public Normalization(float meanRed, float meanGreen, float meanBlue) {
        this.meanRed = meanRed;
        this.meanGreen = meanGreen;
        this.meanBlue = meanBlue;
    }

    public float getMeanRed() {
        return meanRed;
    }

    public float getMeanGreen() {
        return meanGreen;
    }

    public float getMeanBlue() {
        return meanBlue;
    }
}
