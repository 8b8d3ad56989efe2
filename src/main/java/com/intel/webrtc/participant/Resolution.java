/*
 * A mutable width and height pair, both 0 when built with the no-argument constructor.
 */
package com.intel.webrtc.participant;

/**
 * Class representing resolution.
 */
public class Resolution {

    public Resolution() {
        super();
    }

    public Resolution(int width, int height) {
        super();
        this.height = height;
        this.width = width;
    }

    /**
     * Field initializers run before constructor bodies, so these 0 defaults never overwrite values
     * passed to the two-argument constructor.
     */
    private int width = 0;
    public int getWidth() {
        return width;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public int getHeight() {
        return height;
    }
    public void setHeight(int height) {
        this.height = height;
    }

    private int height = 0;
}
