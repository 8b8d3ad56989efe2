/*
 * Plain holder for one media stream's state: codec, resolution and bitrate are kept as strings,
 * not numbers, and the active, muted and enabled flags default to false. The setters assign
 * without checks.
 */
package com.renvaza.c;

public class MediaStats {

    public String codec;
    public String resolution;
    public String bitrate;
    public boolean active;
    public boolean muted;
    public boolean enabled;

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
