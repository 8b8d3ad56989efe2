/*
 * Mutable holder of input geometry, color handling and output size, shared between the classifier
 * wrapper and the interpreter runner. Both constructors set batch size 1 and no normalization, and
 * the two-argument one also sets color mode 2. Fields without a setter call stay at Java defaults,
 * so scale and channel order are 0 until set.
 */
package com.model.data;

/**
 * ClassifierConfig is for recording the classifier metadata which includes
 * image width、image height、colorMode、labelSize
 */
public class ClassifierConfig {
    /**
     * Always 1, since both constructors set it and no setter exists; it multiplies the input
     * buffer size.
     */
    private int batchSize;
    /**
     * Compared against 601 and 602 when pixels are packed as floats.
     */
    private int channelOrder;
    /**
     * 1 packs pixels as bytes; 2 or 3 pack them as floats.
     */
    private int colorMode;
    private int height;
    private int labelSize;
    private Normalization normalization;
    /**
     * Divisor applied to each float channel after the means are subtracted.
     */
    private float scale;
    private int width;

    /**
     * Leaves width, height and color mode at 0 until set.
     */
    public ClassifierConfig() {
        this.batchSize = 1;
        this.normalization = null;
    }

    public ClassifierConfig(int width, int height) {
        this.batchSize = 1;
        this.width = width;
        this.height = height;
        this.colorMode = 2;
        this.normalization = null;
    }

    public int getBatchSize() {
        return this.batchSize;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setNormalization(Normalization normalization) {
        this.normalization = normalization;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public int getColorMode() {
        return this.colorMode;
    }

    public void setLabelSize(int size) {
        this.labelSize = size;
    }

    public Normalization getNormalization() {
        return this.normalization;
    }

    public void setChannelOrder(int channelOrder) {
        this.channelOrder = channelOrder;
    }

    public int getLabelSize() {
        return this.labelSize;
    }

    public int getChannelOrder() {
        return this.channelOrder;
    }

    public float getScale() {
        return this.scale;
    }
}
