/*
 * Plain int holder for audio settings that MediaUtils fills and persists.
 */
package com.renvaza.media;

public class AudioParams {
    public int enableHwAEC;
    public int enableHwAGC;
    public int enableHwNS;
    public int micVolumeScale;
    public int headsetMicVolumeScale;
}
