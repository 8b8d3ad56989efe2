/*
 * Lists the four video capture sources that RtcOptions.captureType chooses between.
 */
package com.renvaza.api;

/**
 * 描述：视频采集类型
 */
public enum CaptureType {
    CAMERA_CAPTURE, CUSTOM_CAPTURE, SCREEN_CAPTURE, IMAGE_CAPTURE
}
