/*
 * Pairs the video and audio settings fetched for one device.
 */
package com.renvaza.media;

public class MediaInfo {
    public VideoParams video;
    public AudioParams audio;
}
