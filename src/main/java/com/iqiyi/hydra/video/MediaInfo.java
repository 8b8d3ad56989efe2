/*
 * Pairs the audio and video settings that MediaUtils fetches and saves together.
 */
package com.iqiyi.hydra.video;

public class MediaInfo {
    public AudioInfo audioInfo;
    public VideoInfo videoInfo;
}
