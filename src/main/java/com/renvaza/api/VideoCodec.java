/*
 * Video codec choices; CallConfig.codec starts as DEFAULT.
 */
package com.renvaza.api;

public enum VideoCodec {
    DEFAULT, H264, VP8
}
