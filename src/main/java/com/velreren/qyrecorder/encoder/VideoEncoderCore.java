package com.velreren.qyrecorder.encoder;

/**
 * H.264 NAL unit types of the video encoder's output.
 */
public final class VideoEncoderCore {

    /** NAL header of an IDR slice (type 5). */
    public static boolean isIdrSlice(byte nalHeader) {
        // The type is the low five bits, e.g. 0x65 & 0x1F = 5 and 0x41 & 0x1F = 1.
        return (nalHeader & 0x1F) == 5;
    }

    /** NAL header of a non-IDR slice (type 1). */
    public static boolean isNonIdrSlice(byte nalHeader) {
        return (nalHeader & 0x1F) == 1;
    }
}
