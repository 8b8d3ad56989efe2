/*
 * Plain mutable holder for four integer audio settings, filled by MediaUtils with -1 defaults or
 * server values and then written to preferences.
 */
package com.iqiyi.hydra.video;

public class AudioInfo {

    public int enableHwAEC;
    public int enableHwAGC;
    public int enableHwNS;
    public int micVolumeScale;

    public AudioInfo(int enableHwAEC, int enableHwAGC, int enableHwNS,
                     int micVolumeScale){
        this.enableHwAEC = enableHwAEC;
        this.enableHwAGC = enableHwAGC;
        this.enableHwNS = enableHwNS;
        this.micVolumeScale = micVolumeScale;
    }

}
